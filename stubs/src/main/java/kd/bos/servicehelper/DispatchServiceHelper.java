// Stand-in for the platform's remote service dispatcher, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import standin.Services;

/**
 * Calls go to the service registered under the app and service name (standin.Services).
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }

    /** A platform service of the app, called the same way. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }
}
