/*
 * Checks license status for a batch of business groups or application modules and reports one flag
 * per requested number. Both public entry points lead to checkLicense. It first verifies that the
 * license key has not expired, then uppercases the numbers and runs each code through
 * LicenseDomainHelper with package coverage enabled. The returned map is keyed by the caller's
 * original spelling, so "gl" and "GL" in the input each get an entry with the same outcome. Null
 * instead of a map means no per-number check was carried out.
 */
package kd.imsc.dmw.helper.license;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 检查许可帮助类
 */
public class LicenseHelper {
    private static final Log logger = LogFactory.getLog(LicenseHelper.class);
    /**
     * These selector values are compared only inside this class; checkLicense handles any value
     * other than TYPE_GROUP as a module check.
     */
    private static final String TYPE_MODULE = "1";
    private static final String TYPE_GROUP = "2";

    /**
     * 批量检查多个业务组许可
     *
     * @param groupNumbers 业务组number数组
     * @return 检查结果Map(key:业务组number，value:true；有此业务组许可，false：无此业务组许可)
     */
    public static Map<String, Boolean> checkLicenseByGroups(final List<String> groupNumbers) {
        return checkLicense(TYPE_GROUP, groupNumbers);
    }

    /**
     * 批量检查多个应用模块许可
     *
     * @param moduleNumbers 应用模块number数组
     * @return 检查结果Map(key:应用模块number，value:true；有应用模块许可，false：无应用模块许可)
     */
    public static Map<String, Boolean> checkLicenseByModules(final List<String> moduleNumbers) {
        return checkLicense(TYPE_MODULE, moduleNumbers);
    }

    /**
     * 批量校验应用模块/业务组，获取检查结果
     *
     * @param checkType    校验类型(区分应用模块?业务组?)
     * @param checkNumbers 待校验的，应用模块/业务组编码
     * @return 校验结果
     */
    private static Map<String, Boolean> checkLicense(String checkType, final List<String> checkNumbers) {
        if (null == checkNumbers || checkNumbers.isEmpty()) {
            // Null is returned rather than an empty map, so a caller can tell "nothing checked"
            // apart from "all unlicensed".
            return null;
        }
        // 校验许可密钥有效性
        Map<String, Object> checkResultMap = LicenseServiceHelper.validateLicDate();
        // A result map with no "expire" entry counts as expired, because the default passed to
        // getOrDefault is true.
        if (null == checkResultMap || (Boolean) checkResultMap.getOrDefault("expire", true)) {
            logger.info("未能检测到有效许可或许可已过期！");
            return null;
        }
        // 校验是否购买了模块
        // 应用模块全转为大写再去校验
        Set<String> checkCodes = new HashSet<>(16);
        checkNumbers.forEach(bizAppNumber1 -> {
            checkCodes.add(bizAppNumber1.toUpperCase());
        });
        logger.info("开始调用平台接口校验购买模块信息。");
        // 1.校验应用模块/业务组是否购买，获取校验结果
        Map<String, LicenseCheckResult> licenseCheckResultMap = null;
        if (TYPE_GROUP.equals(checkType)) {
            licenseCheckResultMap = checkPerformGroups(checkCodes);
        } else {
            licenseCheckResultMap = checkPerformModules(checkCodes);
        }
        // A non-empty input always yields a non-empty code set, so an empty map here means the
        // per-code checks returned nothing, and the whole batch is given up with null.
        if (licenseCheckResultMap.isEmpty()) {
            logger.warn("通过许可检测对应模块是否购买返回结果异常，请确认接口是否正常！");
            return null;
        }
        // 2.统计是否购买
        Map<String, Boolean> checkResult = new HashMap<>();
        // A number counts as licensed only when a result exists for it and its hasLicense is true;
        // a number with no result is recorded as false.
        for (String bizAppNumber : checkNumbers) {
            // 2.1.校验结果若为空，则说明该应用模块未购买
            LicenseCheckResult licenseCheckResult = licenseCheckResultMap.getOrDefault(bizAppNumber.toUpperCase(), null);
            if (null == licenseCheckResult) {
                licenseCheckResult = licenseCheckResultMap.getOrDefault(bizAppNumber, null);
            }
            // 2.2.记录结果
            checkResult.put(bizAppNumber, null != licenseCheckResult && licenseCheckResult.getHasLicense());
        }
        return checkResult;
    }

    /**
     * 检查是否包含该业务组License
     *
     * @param groupNumbers 待校验的业务组number数组
     * @return 校验结果Map
     */
    private static Map<String, LicenseCheckResult> checkPerformGroups(Set<String> groupNumbers) {
        Map<String, LicenseCheckResult> licenseCheckResults = new HashMap<>(4);
        if (!CollectionUtils.isEmpty(groupNumbers)) {
            groupNumbers.stream().distinct().forEach(groupNumber -> {
                // A new LicenseDomainHelper is made for each group; passing true lets a group also
                // pass when a package that includes it is licensed.
                LicenseCheckResult licenseCheckResult = (new LicenseDomainHelper()).checkPerformGroup(groupNumber, true);
                licenseCheckResults.put(groupNumber, licenseCheckResult);
            });
        }
        return licenseCheckResults;
    }

    /**
     * 检查是否包含该应用模块License
     *
     * @param moduleNumbers 待校验的应用模块number数组
     * @return 校验结果Map
     */
    private static Map<String, LicenseCheckResult> checkPerformModules(Set<String> moduleNumbers) {
        Map<String, LicenseCheckResult> licenseCheckResults = new HashMap<>(4);
        if (!CollectionUtils.isEmpty(moduleNumbers)) {
            moduleNumbers.stream().distinct().forEach(moduleNumber -> {
                LicenseCheckResult licenseCheckResult = (new LicenseDomainHelper()).checkPerformModule(moduleNumber, true);
                licenseCheckResults.put(moduleNumber, licenseCheckResult);
            });
        }
        return licenseCheckResults;
    }
}
