// Stand-in internal: the registry of remote services called by app and service name; not the platform itself.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A call is routed to the registered object's public method of that name and argument count. The
 * integration cloud's services (app iscb) are registered from the start; a service not registered in code is
 * looked up in the app's service list (services.txt).
 */
public final class Services {

    private static final Map<String, Object> REGISTRY = new ConcurrentHashMap<>();

    static {
        register("iscb", "ISCDataCopyService", new IscDataCopyService());
        register("iscb", "IscFlowService", new IscFlowService());
        register("bos", "FormService", new FormService());
        register("bos", "importService", new ImportService());
        register("iscb", "IscSolutionService", new IscSolutionService());
    }

    private Services() {
    }

    public static void register(String app, String service, Object impl) {
        REGISTRY.put(app + "/" + service, impl);
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        Object impl = REGISTRY.computeIfAbsent(app + "/" + service, Services::fromAppList);
        if (impl == null) {
            throw new IllegalStateException("No service " + service + " registered for app " + app);
        }
        int n = args == null ? 0 : args.length;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == n) {
                try {
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("Service " + app + "/" + service + " has no method " + method + " with " + n + " arguments");
    }

    /** The app's own service listed in services.txt under that app and name, or null. */
    private static Object fromAppList(String key) {
        for (String[] line : AppServices.lines("service")) {
            if (key.equals(line[1] + "/" + line[2])) {
                return AppServices.create(line[3]);
            }
        }
        return null;
    }
}
