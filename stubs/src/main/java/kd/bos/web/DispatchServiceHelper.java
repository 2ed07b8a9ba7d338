// Stand-in for the platform's web-side service dispatcher, written for this project's callers; not the platform itself.
package kd.bos.web;

import standin.Services;

/**
 * Platform services are registered in standin.Services under the app "bos".
 */
public class DispatchServiceHelper {

    /** A platform service of the form's app: the stand-in's platform services all stand under "bos". */
    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... params) {
        return Services.invoke("bos", serviceName, methodName, params);
    }
}
