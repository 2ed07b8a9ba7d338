/*
 * Runs SQL and flows against a database link through the integration cloud's remote services,
 * identifying the link by its "number". executeQuerySql is the only query path. Both pageQuery
 * variants first run a count query through getLoopCount to decide how many 1000-row pages to
 * fetch, capped at ten, and then start each later query from the last "fid" of the page before.
 * executeUpdateSql sends SQL through the "dmw_easupdate" flow and wraps success or failure in an
 * IscDataResult instead of throwing.
 */
package kd.imsc.dmw.engine.eas.core.config.isc.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateLinkConf;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.model.IscDataResult;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.DbUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 集成云服务实现
 */
public class IscServiceImpl implements IscService {

    private static final Log log = LogFactory.getLog(IscServiceImpl.class);

    private MigrateLinkConf linkConf;

    public IscServiceImpl(MigrateLinkConf linkConf) {
        this.linkConf = linkConf;
    }

    /**
     * Loads the link by id from "isc_database_link" before wrapping it.
     */
    public IscServiceImpl(Long linkConfId) {
        DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(linkConfId, "isc_database_link");
        linkConf = MigrateLinkConf.build(iscLink);
    }

    @Override
    public Object executeQuerySql(String sql, List<Object> param, List<Integer> paramTypes, long secondsOut) {
        // Remote failures are rethrown as DmwBizException carrying the localized message and the
        // cause; on success the raw remote result is returned without conversion.
        String linkNumber = linkConf.getObj().getString("number");
        Object result = null;
        try {
            result = DispatchServiceHelper
                    .invokeBizService("isc", "iscb", "ISCDataCopyService", "executeQuerySQL",
                            new Object[]{linkNumber, sql, param, paramTypes, secondsOut});
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("调用集成云查询sql异常，原因为:", "IscServiceImpl_0", "imsc-dmw-platform");
            log.error(errMsg, e);
            throw new DmwBizException(errMsg, e.getMessage(), e);
        }
        log.info("执行sql成功");
        return result;
    }

    @Override
    public List<Map<String, Object>> pageQuery(String templateSql, String countSql, List<Object> param, List<Integer> paramTypes, long secondsOut) {

        // templateSql needs one %s slot that receives a quoted start fid, and countSql fixes the
        // number of passes; for example, a count of 2500 gives 3 passes.
        int loopNum = getLoopCount(countSql);

        //一开始相当于查询全部
        String querySql = String.format(templateSql, "' '");
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(2);


        for (int i = 0; i < loopNum; i++) {

            Object iscDataResult = executeQuerySql(querySql, null, null, 1000);
            List<Map<String, Object>> tempResultList = (List<Map<String, Object>>) iscDataResult;
            // An empty page does not move the start key forward, so the next pass runs the same
            // SQL again.
            if (tempResultList == null || tempResultList.isEmpty()) {
                continue;
            }
            resultList.addAll(tempResultList);
            // The last row's fid is quoted into the template for the next pass.
            Object startId = tempResultList.get(tempResultList.size() - 1).get("fid");
            querySql = String.format(templateSql, "'" + startId + "'");
        }

        return resultList;
    }


    @Override
    public Map<String, Object> testConnect() {
        // The number is read from a freshly loaded link object rather than from the one held in
        // linkConf.
        DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(linkConf.getObjId(), "isc_database_link");
        String linkNumber = iscLink.getString("number");
        return (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("isc", "iscb", "ISCDataCopyService", "testConnection",
                        new Object[]{linkNumber});
    }

    @Override
    public Object executeFlow(String flowNumber, Map<String, Object> params) {
        // Only the map's values reach the flow, in the map's iteration order, and the keys are
        // dropped. The returned map is serialized to a JSON string.
        Map<String, Object> invokeResult = (Map<String, Object>) DispatchServiceHelper.
                invokeBizService("isc", "iscb", "IscFlowService",
                        "execute", new Object[]{flowNumber, new ArrayList<>(params.values())});
        return JSONObject.toJSONString(invokeResult);
    }

    @Override
    public IscDataResult executeUpdateSql(String updateSql) {
        IscDataResult iscDataResult = new IscDataResult();
        // The update SQL is the single value passed to the flow. Exceptions are caught and
        // returned as a failed result, unlike executeQuerySql, which throws.
        String flowNumber = "dmw_easupdate";
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("sql", updateSql);
        Object result = null;
        try {
            result = executeFlow(flowNumber, map);
        } catch (Exception e) {
            log.error("调用集成云查询sql异常，原因为:", e);
            iscDataResult.setSuccess(false);
            iscDataResult.setErrorMessage(e.getMessage());
            return iscDataResult;
        }
        iscDataResult.setSuccess(true);
        iscDataResult.setResult(result);
        log.info("执行sql成功");
        return iscDataResult;
    }


    @Override
    public List<Object> pageQuery(String sql, boolean isReturnId) {
        List<Object> datas = new ArrayList<Object>(16);
        // A null sql returns an empty list without any remote call.
        if (sql == null) {
            return datas;
        }
        // DbUtil.changeCountSql builds the count query; when it yields zero pages, the list is
        // returned empty.
        String countSql = DbUtil.changeCountSql(sql);
        int loopNum = getLoopCount(countSql);
        if (loopNum == 0) {
            return datas;
        }
        loopQuery(sql, isReturnId, datas, loopNum);
        return datas;
    }

    /**
     * Each pass asks DbUtil.changePageSql for a 1000-row page keyed on "a.fid", starting from
     * pageStartValue, which is null on the first pass. With isReturnId only the fid values are
     * added; otherwise the full row maps are added. An empty page leaves the start value
     * unchanged.
     */
    private void loopQuery(String sql, boolean isReturnId, List<Object> datas, int loopNum) {
        Object pageStartValue = null;
        for (int i = 0; i < loopNum; i++) {
            String pageSql = DbUtil.changePageSql(sql, 1000, pageStartValue, "a.fid");
            Object iscDataResult = executeQuerySql(pageSql, null, null, 1000);
            List<Map<String, Object>> results = (List<Map<String, Object>>) iscDataResult;
            if (CollectionUtils.isNotEmpty(results)) {
                List<Object> easIdList = results.stream().map(n -> n.get("fid")).collect(Collectors.toList());
                pageStartValue = easIdList.get(easIdList.size() - 1);
                if (isReturnId) {
                    datas.addAll(easIdList);
                    continue;
                }
                datas.addAll(results);
            }
        }
    }

    private int getLoopCount(String sumSql) {

        Object iscDataResult = executeQuerySql(sumSql, null, null, 1000);
        List<Map<String, Object>> result = (List<Map<String, Object>>) iscDataResult;
        // The count is under the key "c" of the first row; no row counts as 0.
        Map<String, Object> resultMap = CollectionUtils.isEmpty(result) ? null : result.get(0);
        if (resultMap == null) {
            return 0;
        }
        // A "c" value that is not numeric, including null (which becomes "null"), makes BigDecimal
        // throw NumberFormatException.
        String sumStr = String.valueOf(resultMap.get("c"));
        BigDecimal sum = new BigDecimal(sumStr);
        // The page count is rounded up so a partial page still counts: 1 row gives 1, 1000 gives
        // 1, 1001 gives 2, and 12345 gives 13 before the cap.
        BigDecimal numBig = sum.divide(new BigDecimal(1000), 0, RoundingMode.CEILING);

        int num = numBig.intValue();
        //最多只查10次，即最多1万条数据
        if (num > 10) {
            num = 10;
        }

        return num;
    }


}
