/*
 * Base class for check plugins that collect validation failures across calls and then write them
 * into one CheckItemLog. Subclasses read XH rows with queryXhData and EAS rows through the ISC
 * query helpers. They run the verify methods on each record; every failure funnels into
 * buildReturnData, which records the message once and adds the EAS id under that message. A
 * subclass finishes by calling buildCheckItemLog or buildOneTouchCheckItemLog, which read the
 * accumulated state. The state lives in instance fields, so one instance serves one check run.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;
import kd.imsc.dmw.utils.DbUtil;

public abstract class AbstractCheckPlugin implements IMigrateCheckItemPlugin {

    protected String tableNameXh;

    protected String tableNameEas;

    /**
     * Handed to the log only by buildOneTouchCheckItemLog, and only when a failure message exists.
     */
    private Map<String, Object> paramMap = new HashMap<>(2);

    /**
     * Maps each failure message to the EAS ids (the "fid" values) that failed with it. The same id
     * may appear more than once under a message.
     */
    private Map<String, List<Object>> errorEasIdsMap = new HashMap<>(16);

    /**
     * A set, so an XH id flagged by several failures is reported once.
     */
    private Set<Object> xhNoPassIdSet = new HashSet<>(8);

    /**
     * Holds each distinct failure message followed by a newline. A non-empty buffer is what marks
     * the check as failed.
     */
    private StringBuilder errMsgBuild = new StringBuilder();

    public AbstractCheckPlugin() {
    }

    public AbstractCheckPlugin(String tableNameEas) {
        this.tableNameEas = tableNameEas;
    }

    public AbstractCheckPlugin(String tableNameXh, String tableNameEas) {
        this.tableNameEas = tableNameEas;
        this.tableNameXh = tableNameXh;
    }

    /**
     * 通过表名和字段数组获取数据
     *
     * @param fieldList 字段数组
     * @param qFilters  筛选器
     * @return key：字段名称，value：所有该字段数据的集合
     */
    protected HashMap<String, List<Object>> queryXhData(Set<String> fieldList, QFilter[] qFilters) {
        // Builds a comma-separated select list from the requested field names. Set order decides
        // the column order, which is harmless because values are read back by name.
        String fields = String.join(",", fieldList);
        // key：字段名称，value：所有该字段数据的集合
        HashMap<String, List<Object>> map = new HashMap<>(fieldList.size());
        DynamicObjectCollection dataArray = QueryServiceHelper.query(tableNameXh, fields,
                qFilters);
        // Creates an empty list for every field first, so each key exists even when the query
        // returns no rows.
        for (String field : fieldList) {
            map.put(field, new ArrayList<>());
        }
        for (DynamicObject data : dataArray) {
            for (String field : fieldList) {
                // Each value is read as a String. All lists grow in the same row order, so
                // position i in every list belongs to the same record; verifyDataDuplicate relies
                // on this alignment.
                map.get(field).add(data.getString(field));
            }
        }
        return map;
    }

    /**
     * ISCSql
     */
    protected List<Map<String, Object>> executeQuery(IscService service, String sql) {
        Object iscDataResult = service.executeQuerySql(sql, null, null, 1000L);
        // Unchecked cast: the service result is assumed to be a list of column-name-to-value maps.
        return (List<Map<String, Object>>) iscDataResult;
    }

    /**
     * 添加ISC分页Sql
     */
    protected List<Map<String, Object>> executePageQuery(IscService service, String sql) {
        // Derives both the paged template and the matching count query from one plain SQL
        // statement.
        String templateSql = DbUtil.buildPaginationSql(sql);
        String countSql = DbUtil.buildCountSql(sql);
        return service.pageQuery(templateSql, countSql, null, null, 1000L);
    }


    /**
     * ISCSql 分页
     */
    protected List<Map<String, Object>> executePageQuery(IscService service, String templateSql, String countSql) {
        return service.pageQuery(templateSql, countSql, null, null, 1000L);
    }

    /**
     * 构造EAS校验数据之后的返回结果
     *
     * @param checkItemLog 待返回数据
     */
    protected void buildCheckItemLog(CheckItemLog checkItemLog) {
        // Any recorded message means failure. The failure status and details are filled only in
        // this branch; otherwise only status "A" is set.
        if (errMsgBuild.length() > 0) {
            checkItemLog.setStatus("B");
            checkItemLog.setEasTableName(tableNameEas);
            checkItemLog.setErrorEasIds(errorEasIdsMap);
            checkItemLog.setXhNoPassIds(new ArrayList<>(xhNoPassIdSet));
            // Strips the final newline in place, so "msg1\nmsg2\n" becomes "msg1\nmsg2". The
            // buffer itself changes, so this should run once per check.
            errMsgBuild.deleteCharAt(errMsgBuild.length() - 1);
            checkItemLog.setValidateInfo(errMsgBuild.toString());
        } else {
            checkItemLog.setStatus("A");
        }
    }

    /**
     * 构造星瀚数据校验之后的返回结果
     *
     * @param checkItemLog 待返回数据
     */
    protected void buildOneTouchCheckItemLog(CheckItemLog checkItemLog) {
        if (errMsgBuild.length() > 0) {
            checkItemLog.setStatus("B");
            checkItemLog.setParamMap(paramMap);
            // Trims the trailing newline in the same way as buildCheckItemLog.
            errMsgBuild.deleteCharAt(errMsgBuild.length() - 1);
            checkItemLog.setValidateInfo(errMsgBuild.toString());
        } else {
            checkItemLog.setStatus("A");
        }
    }

    /**
     * 用于构造返回数据
     *
     * @param resultList  查询的eas相关数据结果集合
     * @param detailErrMsg 对此数据的具体描述信息
     */
    protected void buildReturnData(List<Map<String, Object>> resultList, String detailErrMsg) {
        // An empty result list records nothing, so callers can pass a query's result directly.
        if (!resultList.isEmpty()) {
            List<Object> easIdList = new ArrayList<>(2);
            // Reuses the existing list so ids from repeated calls with the same message accumulate
            // under one key.
            if (errorEasIdsMap.containsKey(detailErrMsg)) {
                easIdList = errorEasIdsMap.get(detailErrMsg);
            }
            for (Map<String, Object> result : resultList) {
                // Expects each row to carry a "fid" column.
                easIdList.add(result.get("fid"));
            }
            errorEasIdsMap.put(detailErrMsg, easIdList);
            // Substring test: a message already contained in the buffer, even inside a longer one,
            // is not appended again.
            if (!errMsgBuild.toString().contains(detailErrMsg)) {
                errMsgBuild.append(detailErrMsg).append('\n');
            }
        }
    }

    /**
     * 用于构造返回数据
     *
     * @param resultList   查询的eas相关数据结果集合
     * @param xhNoPassIdList 未通过校验的星瀚标识集合
     * @param detailErrMsg  对此数据的具体描述信息
     */
    protected void buildReturnData(List<Map<String, Object>> resultList, List<Object> xhNoPassIdList, String
            detailErrMsg) {
        buildReturnData(resultList, detailErrMsg);
        // Records the XH ids even if the message was already present.
        xhNoPassIdSet.addAll(xhNoPassIdList);
    }

    /**
     * 用于构造返回数据
     *
     * @param detailMsg 对此数据的具体描述信息
     * @param easId    EAS的标识
     */
    protected void buildReturnData(String detailMsg, Object easId) {
        // The message is added once, but the EAS id below is appended on every call.
        if (!errMsgBuild.toString().contains(detailMsg)) {
            errMsgBuild.append(detailMsg).append('\n');
        }
        List<Object> easIdList = new ArrayList<>(2);
        if (errorEasIdsMap.containsKey(detailMsg)) {
            easIdList = errorEasIdsMap.get(detailMsg);
        }
        easIdList.add(easId);
        errorEasIdsMap.put(detailMsg, easIdList);
    }

    /**
     * 用于构造返回数据
     *
     * @param detailMsg 对此数据的具体描述信息
     * @param easId    EAS的标识
     * @param xhId     星瀚的标识
     */
    private void buildReturnData(String detailMsg, Object easId, Object xhId) {
        buildReturnData(detailMsg, easId);
        xhNoPassIdSet.add(xhId);
    }

    /**
     * 验证eas中的某字段是否存在重复
     *
     * @param originalFieldList EAS该字段的集合
     * @param verifiedField     EAS当前需被验证的该字段
     * @param easId            EAS基础资料中的单据id字段
     * @param fieldName        當前字段名稱
     */
    protected void verifyDataDuplicateEas(List<Object> originalFieldList, Object verifiedField, Object easId, String
            fieldName) {
        // Uses equals on the values collected so far. The caller adds each value after checking
        // it, so the first "A01" passes and every later "A01" is flagged. A null value matches an
        // earlier null.
        if (originalFieldList.contains(verifiedField)) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s重复。", "AbstractCheckPlugin_5",
                    "imsc-dmw-platform", fieldName);
            buildReturnData(detailMsg, easId);
        }
    }

    /**
     * 验证eas中的某字段是否为空
     *
     * @param verifiedField EAS当前需被验证的该字段
     * @param easId        EAS基础资料中的单据id字段
     * @param fieldName    當前字段名稱
     */
    protected boolean verifyDataIsNull(Object verifiedField, Object easId, String fieldName) {
        // Returns true so callers can skip further checks on a record whose value is missing.
        if (verifiedField == null) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s为空。", "AbstractCheckPlugin_3",
                    "imsc-dmw-platform", fieldName);
            buildReturnData(detailMsg, easId);
            return true;
        }
        return false;
    }

    /**
     * 验证eas中的某字段是否合规
     *
     * @param verifiedField EAS当前需被验证的该字段
     * @param easId        EAS基础资料中的单据id字段
     * @param fieldName    當前字段名稱
     * @param pattern      正则模式
     */
    protected void verifyDataCompliance(Object verifiedField, Object easId, String fieldName,
                                        Pattern pattern) {
        // The value must be a non-null String: a null makes the matcher throw, so run
        // verifyDataIsNull first. matches() requires the whole string to fit the pattern.
        String name = (String) verifiedField;
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_7",
                    "imsc-dmw-platform", fieldName);
            buildReturnData(detailMsg, easId);
        }
    }

    /**
     * 验证某字段在eas和星瀚是否存在数据重复
     *
     * @param originalFieldList EAS该字段的集合
     * @param idListXh         传入星瀚表的所有id集合，与之後的字段集合一一对应
     * @param verifiedField     EAS当前需被验证的该字段
     * @param easId            EAS基础资料中的单据id字段
     * @param fieldName        當前字段名稱
     */
    protected void verifyDataDuplicate(List<Object> originalFieldList, List<Object> idListXh, Object verifiedField,
                                       Object easId,
                                       String fieldName) {
        if (originalFieldList.contains(verifiedField)) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s与星瀚系统数据重复。", "AbstractCheckPlugin_1",
                    "imsc-dmw-platform", fieldName);
            // indexOf returns the first matching position, and that index picks the XH id from the
            // aligned list. For example, numbers ["A01","B02"] with ids [10,11] and an EAS value
            // "B02" record XH id 11.
            buildReturnData(detailMsg, easId, idListXh.get(originalFieldList.indexOf(verifiedField)));
        }
    }

}
