// Stand-in internal: the file store behind the file service, the temp-file cache and attachments, a folder under java.io.tmpdir; not the platform itself.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Files are addressed by the relative paths the code builds ("/tenant/.../a.xlsx"); each run has its own folder. The
 * download rights granted are kept per user.
 */
public final class Files {

    private static final Path ROOT;

    private static final Map<Long, Set<String>> DOWNLOADS = new ConcurrentHashMap<>();

    static {
        try {
            ROOT = java.nio.file.Files.createTempDirectory("standin-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Files() {
    }

    static Path file(String path) {
        Path p = ROOT.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(ROOT)) {
            throw new IllegalArgumentException("Path outside the file store: " + path);
        }
        return p;
    }

    /** Stores the stream under the path (replacing what was there) and returns the path. */
    public static String put(String path, InputStream in) {
        try {
            Path p = file(path);
            java.nio.file.Files.createDirectories(p.getParent());
            java.nio.file.Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream open(String path) {
        try {
            return java.nio.file.Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The path of the one file in a folder (a temp file's folder holds just that file). */
    public static String only(String folder) {
        try (Stream<Path> files = java.nio.file.Files.list(file(folder))) {
            return folder + files.findFirst().orElseThrow().getFileName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void delete(String path) {
        try {
            java.nio.file.Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean exists(String path) {
        return java.nio.file.Files.exists(file(path));
    }

    /** Lets the current user download the file at the url. */
    public static void grantDownload(String url) {
        DOWNLOADS.computeIfAbsent(Session.current().getCurrUserId(), k -> ConcurrentHashMap.newKeySet()).add(url);
    }

    /** The urls the user may download. */
    public static Set<String> downloadable(long userId) {
        return DOWNLOADS.getOrDefault(userId, Set.of());
    }

    static void clear() {
        DOWNLOADS.clear();
        try (Stream<Path> all = java.nio.file.Files.walk(ROOT)) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(ROOT)).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
