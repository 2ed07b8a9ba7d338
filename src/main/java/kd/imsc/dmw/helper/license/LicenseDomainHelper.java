/*
 * Decides whether a business group or application module is licensed, and can also accept a
 * licensed bundle package that covers it. Five static sets list the group or module numbers that
 * each package code (BASEFI, BASESCM, EXPR, IPO_PG, SCX) includes. Both check methods first use
 * the platform license service. Only when that fails and isIncludePackage is true do they grant
 * the license, provided the number sits in a set whose package code is among the licensed modules.
 * The static block fills the sets once during class initialization, and the methods only read them
 * afterwards.
 */
package kd.imsc.dmw.helper.license;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可服务帮助对象
 */
public class LicenseDomainHelper {
    private static final String BASEFI = "BASEFI";
    private static final String BASESCM = "BASESCM";
    private static final String EXPR = "EXPR";
    private static final String IPO_PG = "IPO_PG";
    private static final String SCX = "SCX";
    /**
     * Only this set is created at its declaration; the static block creates the other four, and it
     * fills all five.
     */
    private static final Set<String> BASEFISET = new HashSet<>(1);
    private static final Set<String> BASESCMSET;
    private static final Set<String> EXPRSET;
    private static final Set<String> IPO_PGSET;
    private static final Set<String> SCXSET;

    /**
     * 校验业务组
     */
    public LicenseCheckResult checkPerformGroup(String groupNumber, boolean isIncludePackage) {
        // Boolean.TRUE.equals treats a null hasLicense as unlicensed, so that case also falls
        // through to the package check.
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if (Boolean.TRUE.equals(licenseCheckResult.getHasLicense())) {
            return licenseCheckResult;
        } else if (isIncludePackage) {
            Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
            // Because && binds tighter than ||, each set lookup is paired with its own package
            // code. For example, groupNumber "GL" passes when the licensed modules contain
            // "BASEFI", but "GL" fails when only "BASESCM" is licensed.
            boolean pass = BASEFISET.contains(groupNumber) && licenseModules.contains(BASEFI) || BASESCMSET.contains(groupNumber) && licenseModules
                    .contains(BASESCM) || EXPRSET.contains(groupNumber) && licenseModules.contains(EXPR) || IPO_PGSET.contains(groupNumber) && licenseModules
                    .contains(IPO_PG) || SCXSET.contains(groupNumber) && licenseModules.contains(SCX);
            if (pass) {
                // On a package hit the platform's result object is reused, flipped to licensed and
                // given an empty message; otherwise it is returned unchanged with the platform's
                // message.
                licenseCheckResult.setHasLicense(Boolean.TRUE);
                licenseCheckResult.setMsg("");
            }
        }
        return licenseCheckResult;
    }

    /**
     * 校验应用模块
     */
    public LicenseCheckResult checkPerformModule(String moduleNumber, boolean isIncludePackage) {
        // Unlike checkPerformGroup, this builds its own result from the set of licensed modules
        // instead of asking the platform for a per-module check.
        LicenseCheckResult licenseCheckResult = new LicenseCheckResult();
        Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
        if (!CollectionUtils.isEmpty(licenseModules) && licenseModules.contains(moduleNumber)) {
            // A direct hit returns at once, without setting any message.
            licenseCheckResult.setHasLicense(Boolean.TRUE);
            return licenseCheckResult;
        }
        // The message falls back to the raw module number when the cache holds no lic_module
        // record with that number.
        String name = moduleNumber;
        DynamicObject licenseModule = BusinessDataServiceHelper
                .loadSingleFromCache("lic_module", "id,number,name", new QFilter[] {new QFilter("number", "in", moduleNumber)});
        if (licenseModule != null) {
            name = licenseModule.getString("name");
        }
        licenseCheckResult.setHasLicense(Boolean.FALSE);
        licenseCheckResult
                .setMsg(String.format(ResManager.loadKDString("无%s应用模块许可，请联系管理员。", "LicenseDomainHelper_0", "imsc-dmw-platform", new Object[0]), name));
        // With no licensed modules the package check could never pass, so the failure message is
        // returned straight away.
        if (CollectionUtils.isEmpty(licenseModules)) {
            return licenseCheckResult;
        }
        if (isIncludePackage) {
            boolean pass = BASEFISET.contains(moduleNumber) && licenseModules.contains(BASEFI) || BASESCMSET.contains(moduleNumber) && licenseModules
                    .contains(BASESCM) || EXPRSET.contains(moduleNumber) && licenseModules.contains(EXPR) || IPO_PGSET.contains(moduleNumber)
                    && licenseModules.contains(IPO_PG) || SCXSET.contains(moduleNumber) && licenseModules.contains(SCX);
            if (pass) {
                licenseCheckResult.setHasLicense(Boolean.TRUE);
                licenseCheckResult.setMsg("");
            }
        }
        return licenseCheckResult;
    }

    static {
        BASEFISET.add("GL");
        BASEFISET.add("PRO_FMB");
        BASEFISET.add("IEP");
        BASEFISET.add("XKRPT");
        BASEFISET.add("FA");
        BASEFISET.add("CAS");
        BASESCMSET = new HashSet<>(1);
        BASESCMSET.add("SM");
        BASESCMSET.add("PRO_CS");
        BASESCMSET.add("IM");
        BASESCMSET.add("PRO_ST");
        BASESCMSET.add("PM");
        EXPRSET = new HashSet<>(1);
        EXPRSET.add("TRA");
        EXPRSET.add("EXP");
        EXPRSET.add("CEXP");
        EXPRSET.add("EM");
        IPO_PGSET = new HashSet<>(1);
        IPO_PGSET.add("THEME");
        IPO_PGSET.add("IQ");
        IPO_PGSET.add("IPM");
        SCXSET = new HashSet<>(1);
        SCXSET.add("SRM");
        SCXSET.add("SOU");
        SCXSET.add("PUR");
    }
}
