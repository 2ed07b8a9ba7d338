/*
 * Runs a check item by calling a remote service. It builds a parameter map from the database link
 * id, the check object ids and the item's custom key/value pairs, and routes the call through BOS
 * or business-service dispatch depending on the cloud number. The reply map's isSuccess and
 * validateInfo entries are then turned into a CheckItemLog with status A or B.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.consts.DealMethodEnum;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.entity.CheckTaskParam;

/**
 * 执行微服务方式的校验检查项
 *
 */
public class CheckItemExecMicroImpl implements ICheckItemExec {

    /**
     * Cloud numbers listed here, matched after upper-casing, are dispatched through
     * invokeBOSService, which takes no cloud number; every other cloud goes through
     * invokeBizService with its number.
     */
    private static final String[] BOS_CLOUD = { "WFS", "DEV", "EIP", "SYS" };

    private static final String STATUS_SUCCESS = "A";
    private static final String STATUS_FAIL = "B";

    private MigrateCheckItemConfig checkItemConfig;

    private CheckTaskParam checkTaskParam;

    public CheckItemExecMicroImpl(MigrateCheckItemConfig checkItemConfig, CheckTaskParam checkTaskParam) {
        super();
        this.checkItemConfig = checkItemConfig;
        this.checkTaskParam = checkTaskParam;
    }

    @Override
    public CheckItemLog doCheck() {
        Map<String, Object> paramMap = this.buildRequestParams();
        // 调用服务接口
        List<String> bosCloudList = Arrays.asList(BOS_CLOUD);
        Object result = null;
        if (bosCloudList.contains(checkItemConfig.getCloudNumber().toUpperCase())) {
            result = DispatchServiceHelper.invokeBOSService(checkItemConfig.getAppNumber(), checkItemConfig.getServiceName(),
                    checkItemConfig.getMethod(), new Object[] { paramMap });
        } else {
            result = DispatchServiceHelper.invokeBizService(checkItemConfig.getCloudNumber(), checkItemConfig.getAppNumber(),
                    checkItemConfig.getServiceName(), checkItemConfig.getMethod(), new Object[] { paramMap });
        }
        // The reply must be a map holding a Boolean under isSuccess and a String under
        // validateInfo. Any other shape throws a ClassCastException, which
        // MigrateCheckItemTask.call catches.
        Map<String, Object> map = (Map<String, Object>)result;
        Boolean isSuccess = (Boolean)map.get("isSuccess");

        CheckItemLog log = new CheckItemLog();
        // validateInfo is copied in both branches, so only the status differs: A for success, B
        // for failure.
        if (isSuccess) {
            log.setStatus(STATUS_SUCCESS);

            log.setValidateInfo((String)map.get("validateInfo"));
        } else {
            log.setStatus(STATUS_FAIL);
            log.setValidateInfo((String)map.get("validateInfo"));
        }
        return log;
    }

    // 检查方式判断
    private DealMethodEnum dealMethodMapping(String method) {
        // Returns the first constant whose code equals method, or null when none matches,
        // including when method is null.
        DealMethodEnum[] values = DealMethodEnum.values();

        for (DealMethodEnum value : values) {
            if (value.getCode().equals(method)) {
                return value;
            }
        }

        return null;
    }

    // 构建请求参数
    private Map<String, Object> buildRequestParams() {
        Map<String, Object> paramMap = new HashMap<>(16);

        paramMap.put("dbLinkId", checkTaskParam.getDbLinkId());
        paramMap.put("checkObjectIds", checkItemConfig.getCheckObjectIds());

        // 自定义参数
        List<Map<String, Object>> customParams = checkItemConfig.getCustomParams();
        if (!CollectionUtils.isEmpty(customParams)) {
            // Custom entries are put after the fixed keys, so a custom key named dbLinkId or
            // checkObjectIds replaces the fixed value. Each entry's key and val must be Strings or
            // the cast fails.
            for (Map<String, Object> customParam : customParams) {
                String key = (String)customParam.get("key");
                String value = (String)customParam.get("val");
                paramMap.put(key, value);
            }
        }

        return paramMap;
    }

}
