/*
 * Runs a repair by calling a remote service described by JSON on the check-repair entry, then
 * records the outcome on the caller's RepairLog. doRepair parses the "entryentity.repairmicro"
 * JSON and builds the argument map from its "params" entries plus the link id. It then chooses the
 * BOS or business dispatch call by cloud number and copies status, counts and detail from the
 * returned map into the log. Any exception marks the log with status "B" and the exception
 * message. The outcome reaches callers only through the log, and doRepair returns null.
 */
package kd.imsc.dmw.engine.eas.action.impl.repair;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;

/**
 * 远程微服务执行
 */
public class RepairExecMicroImpl implements IRepairExec {

    private static final Log logger = LogFactory.getLog(RepairExecPluginImpl.class);
    /**
     * Cloud numbers that go through invokeBOSService; the configured cloud is upper-cased before
     * it is compared with these.
     */
    private static final String[] BOS_CLOUD = {"WFS", "DEV", "EIP", "SYS"};
    private Long dbLinkId;
    private DynamicObject checkRepairEntry;
    private RepairLog repairLog;

    /**
     * The RepairLog is the caller's object, and doRepair writes every outcome field into it.
     */
    public RepairExecMicroImpl(Long dbLinkId, DynamicObject checkRepairEntry, RepairLog repairLog) {
        this.dbLinkId = dbLinkId;
        this.checkRepairEntry = checkRepairEntry;
        this.repairLog = repairLog;
    }


    @Override
    public RepairResponse doRepair() {

        // 远程调用的
        try {
            // The JSON needs the keys cloud, appid, servicename and method, and may have a params
            // list. A missing "cloud" causes a NullPointerException at toLowerCase, which the
            // catch records as status "B".
            String micro = checkRepairEntry.getString("entryentity.repairmicro");
            Map<String, Object> microMap = JSONObject.parseObject(micro, Map.class);
            Map<String, Object> paramMap = buildRequestParams(microMap);
            // The link id is sent under both "dbLinkId" (set in buildRequestParams) and "dbLink".
            // A custom param named "dbLink" is overwritten here, while one named "dbLinkId"
            // replaces the value set in buildRequestParams.
            paramMap.put("dbLink", this.dbLinkId);

            List<String> bosCloudList = Arrays.asList(BOS_CLOUD);
            Object result = null;
            // The cloud is lower-cased here and upper-cased for the check, so "wfs" and "Wfs" both
            // match "WFS"; the business call receives the lower-case form.
            String cloudNumber = ((String) microMap.get("cloud")).toLowerCase();
            String appNum = (String) microMap.get("appid");
            String serviceName = (String) microMap.get("servicename");
            String method = (String) microMap.get("method");
            // BOS 平台的云走 BOS 服务调用，其余走业务服务调用
            if (bosCloudList.contains(cloudNumber.toUpperCase())) {
                result = DispatchServiceHelper.invokeBOSService(appNum, serviceName, method, new Object[]{paramMap});
            } else {
                result = DispatchServiceHelper.invokeBizService(cloudNumber, appNum, serviceName, method, new Object[]{paramMap});
            }

            // A result that is not a map throws ClassCastException, and a null result fails at the
            // first map.get; both are handled by the catch.
            Map<String, Object> map = (Map<String, Object>) result;
            logger.info("微服务修复返回结果为:" + JSONObject.toJSONString(map));

            // The response keys are read exactly as spelled here, and a key that is absent writes
            // null into the log.
            repairLog.setValue("repairstatus", map.get("repairStatus"));
            repairLog.setValue("successcount", map.get("successCount"));
            repairLog.setValue("failcount", map.get("failcount"));
            repairLog.setLogDetail((String) map.get("detail"));
        } catch (Exception e) {
            // "B" is the failure status, the same value the plugin path writes.
            repairLog.setValue("repairstatus", "B");
            repairLog.setLogDetail(e.getMessage());
        }

        return null;
    }

    /**
     * Starts with dbLinkId and adds each entry's "key"/"val" pair, so a later duplicate key
     * overwrites an earlier one. For example, link 42 with params [{"key":"org","val":"100"}]
     * gives {dbLinkId=42, org="100"}. With no params the map holds only dbLinkId, and a non-string
     * val throws ClassCastException.
     */
    private Map<String, Object> buildRequestParams(Map<String, Object> microMap) {
        Map<String, Object> paramMap = new HashMap<String, Object>(16);
        paramMap.put("dbLinkId", this.dbLinkId);
        List<Map<String, Object>> customParams = (List<Map<String, Object>>) microMap.get("params");
        if (CollectionUtils.isEmpty(customParams)) {
            return paramMap;
        }
        for (Map<String, Object> customParam : customParams) {
            String key = (String) customParam.get("key");
            String value = (String) customParam.get("val");
            paramMap.put(key, value);
        }
        return paramMap;
    }
}
