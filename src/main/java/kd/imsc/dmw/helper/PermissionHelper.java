/*
 * Decides what the current user may import. hasPermission checks one permission item for an entity
 * in its own app, and buildImpTargetQFilter builds a query filter over the "cloud" and
 * "checkgroup" fields from the ImpTarCloudEnum entries and license checks. The built filter is
 * cached as text in the form's page cache under LICENCES_KEY, so later calls on the same page
 * reparse it and skip the license lookups.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.consts.ImpTarCloudEnum;
import kd.imsc.dmw.helper.license.LicenseHelper;

/**
 * 权限帮助
 */
public class PermissionHelper {

    private static final Log logger = LogFactory.getLog(PermissionHelper.class);

    /**
     * 全系统导入：i_t_l_p
     */
    private static final String LICENCES_KEY = "i_t_l_p";

    /**
     * 判断是否有权限
     *
     * @param entityNumber 实体编码
     * @param permItem     权限项
     * @return 是否有权限
     */
    public static boolean hasPermission(String entityNumber, String permItem) {
        // An empty entity code denies access before any metadata lookup.
        if (StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        // The app id comes from the entity's metadata, so permission is checked in the app that
        // owns the entity.
        String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, entityNumber, permItem);
    }

    /**
     * 构建当前用户授权范围
     *
     * @param formView 表单视图
     * @return 授权范围过滤条件
     */
    public static QFilter buildImpTargetQFilter(IFormView formView) {
        if (formView == null) {
            return null;
        }
        // A cached filter string from an earlier call on this page is parsed back with QFilter.of
        // and returned directly.
        String licenceKey = formView.getPageCache().get(LICENCES_KEY);
        if (StringUtils.isNotEmpty(licenceKey)) {
            return QFilter.of(licenceKey);
        }

        List<String> allowList = new ArrayList<>(4);
        List<String> cloudList = new ArrayList<>(4);
        List<String> featureList = new ArrayList<>(4);
        // 执行权限检查
        ImpTarCloudEnum[] values = ImpTarCloudEnum.values();
        // Each enum entry is sorted by type: 0 is always allowed, 1 needs a module license, and 2
        // needs a group license. Any other type is ignored.
        for (ImpTarCloudEnum value : values) {
            switch (value.getType()) {
                case 0: {
                    allowList.add(value.getCode());
                    break;
                }
                case 1: {
                    cloudList.add(value.getCode());
                    break;
                }
                // 特殊处理
                case 2: {
                    featureList.add(value.getCode());
                    break;
                }
                default:
                    break;
            }
        }

        QFilter filter = null;
        if (CollectionUtils.isNotEmpty(allowList)) {
            logger.info("Check Base {}", allowList);
            // Type-0 codes need no license and form the base "cloud in" condition.
            filter = new QFilter("cloud", "in", allowList);
        }
        if (CollectionUtils.isNotEmpty(cloudList)) {
            // 检查授权 汇总 检查组件情况
            Map<String, Boolean> licenceMap = LicenseHelper.checkLicenseByModules(cloudList);
            logger.info("Check License {}", JSON.toJSONString(licenceMap));
            if (licenceMap != null && !licenceMap.isEmpty()) {

                List<String> keyList = new ArrayList<>(licenceMap.size());
                Set<Map.Entry<String, Boolean>> entries = licenceMap.entrySet();
                for (Map.Entry<String, Boolean> entry : entries) {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();
                    // Only entries explicitly true are kept; false or null results drop the code.
                    if (value != null && value) {
                        keyList.add(key);
                    }
                }

                if (CollectionUtils.isNotEmpty(keyList)) {
                    // Licensed module codes are limited to rows with checkgroup "1". For example,
                    // a type-0 code A and a licensed type-1 code B give: cloud in [A] or
                    // (checkgroup = 1 and cloud in [B]).
                    QFilter qFilter = new QFilter("checkgroup", "=", String.valueOf(1))
                            .and(new QFilter("cloud", "in", keyList));
                    if (filter == null) {
                        filter = qFilter;
                    } else {
                        filter.or(qFilter);
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(featureList)) {
            // 检测特性
            Map<String, Boolean> groupMap = LicenseHelper.checkLicenseByGroups(featureList);
            logger.info("Check feature {}", JSON.toJSONString(groupMap));
            if (groupMap != null && !groupMap.isEmpty()) {
                List<String> keyList = new ArrayList<>(groupMap.size());
                Set<Map.Entry<String, Boolean>> entries = groupMap.entrySet();
                for (Map.Entry<String, Boolean> entry : entries) {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();
                    if (value != null && value) {
                        keyList.add(key);
                    }
                }

                if (CollectionUtils.isNotEmpty(keyList)) {
                    // Licensed group codes pair with checkgroup "2" and are joined by "or" in the
                    // same way.
                    QFilter qFilter = new QFilter("checkgroup", "=", String.valueOf(2))
                            .and(new QFilter("cloud", "in", keyList));
                    if (filter == null) {
                        filter = qFilter;
                    } else {
                        filter.or(qFilter);
                    }
                }
            }
        }
        // A null result is not cached, so the next call repeats the license checks. Callers must
        // handle a null filter.
        if (filter != null) {
            formView.getPageCache().put(LICENCES_KEY, filter.toString());
        }
        return filter;
    }
}
