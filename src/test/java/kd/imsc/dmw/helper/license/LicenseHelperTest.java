package kd.imsc.dmw.helper.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseHelperTest {

    @Test
    void noModuleOrGroupIsLicensed() {
        assertNothingLicensed(LicenseHelper.checkLicenseByModules(Arrays.asList("GL", "dmw")));
        assertNothingLicensed(LicenseHelper.checkLicenseByGroups(Arrays.asList("GL", "SRM")));
        // the package rules cannot turn a refusal into a licence either
        assertFalse(new LicenseDomainHelper().checkPerformModule("GL", true).getHasLicense());
        assertFalse(new LicenseDomainHelper().checkPerformGroup("GL", true).getHasLicense());
    }

    private static void assertNothingLicensed(Map<String, Boolean> result) {
        assertTrue(result == null || !result.containsValue(Boolean.TRUE), String.valueOf(result));
    }
}
