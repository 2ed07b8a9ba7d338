// Stand-in internal: reads the app's service list (services.txt on the classpath); not the platform itself.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lines: "service <app> <name> <class>" and "upgrade <before|after> <class>"; "#" starts a comment.
 */
final class AppServices {

    private AppServices() {
    }

    /** The split lines of the given kind, in file order. */
    static List<String[]> lines(String kind) {
        List<String[]> lines = new ArrayList<>();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("services.txt")) {
            if (in == null) {
                return lines;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] parts = line.trim().split("\\s+");
                if (!line.trim().startsWith("#") && parts[0].equals(kind)) {
                    lines.add(parts);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read services.txt", e);
        }
        return lines;
    }

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + className, e);
        }
    }
}
