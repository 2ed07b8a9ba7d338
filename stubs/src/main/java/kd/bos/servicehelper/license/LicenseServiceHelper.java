// Stand-in for the platform's licence service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

/**
 * The stand-in holds no licence: it always refuses (expired, no module, no group). There is no key or
 * setting that changes this.
 */
public class LicenseServiceHelper {

    private static final String NO_LICENCE = "No licence is installed on the stand-in platform.";

    public static Map<String, Object> validateLicDate() {
        Map<String, Object> result = new HashMap<>(4);
        result.put("expire", Boolean.TRUE);
        result.put("msg", NO_LICENCE);
        return result;
    }

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        LicenseCheckResult result = new LicenseCheckResult();
        result.setHasLicense(Boolean.FALSE);
        result.setMsg(NO_LICENCE);
        return result;
    }
}
