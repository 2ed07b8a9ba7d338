// Stand-in for the platform's system parameter service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in sets no public parameters.
 */
public class SystemParamServiceHelper {

    public static Map<String, Object> loadPublicParametersFromCache() {
        return new HashMap<>();
    }
}
