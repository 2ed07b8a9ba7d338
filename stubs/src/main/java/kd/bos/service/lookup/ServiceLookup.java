// Stand-in for the platform's service lookup, written for this project's callers; not the platform itself.
package kd.bos.service.lookup;

/**
 * The stand-in serves every app in this one process.
 */
public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static boolean hasDeployedAppId(String appId) {
        return true;
    }
}
