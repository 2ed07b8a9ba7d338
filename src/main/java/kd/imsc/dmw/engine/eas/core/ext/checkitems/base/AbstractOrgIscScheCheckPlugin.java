/*
 * Checks that a preset integration scheme filters on the source database's root organization.
 * doExecute first calls setBaseData, so subclasses must fill sql, iscSchemeId and the role fields
 * there; these instance fields are overwritten on each run. It then reads the scheme's filter
 * entries and runs sql through the db link to fetch the root row. Every long-number filter whose
 * fixed value differs from the root's fnumber adds a message. When roleTypeXh is set, it also
 * compares a role flag on the source root with the same role on the platform root org.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务组织校验项
 */
public abstract class AbstractOrgIscScheCheckPlugin extends AbstractCheckPlugin {
    //SQL执行语句
    protected String sql;

    //集成方案ID
    protected Long iscSchemeId;

    /**
     * Key looked up in the first SQL result row; the role counts as present only when the value's
     * string form is "1".
     */
    protected String roleTypeEas;
    /**
     * Boolean field read from the platform root org in bos_org; when empty, the whole role
     * comparison is skipped.
     */
    protected String roleTypeXh;
    /**
     * Appended to the error text exactly as given, with no newline after it.
     */
    protected String roleTypeErrMsg;

    /**
     * 设置基础数据
     * 组织单元或财务组织：
     * select FID,fnumber,fname_l2 from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'
     * select FID,fnumber,fname_l2,FISCOMPANYORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'
     * 职能字段：
     * fiscompanyorgunit     行使财务组织单元
     * fisbankroll           行使资金组织单元
     * fisaccounting         使用财务组织
     * fissaleorgunit        行使销售职能职能
     * fispurchaseorgunit    行使采购职能
     * fisstorageorgunit     行使库存职能
     * fiscostorgunit        行使成本核算职能
     * fisqualityorgunit     行使质检职能
     * fishrorgunit          行使人员职能
     */
    protected abstract void setBaseData();

    /**
     * Receives the scheme's fixed filter value first and the source root number second; doExecute
     * appends a newline after each returned message.
     */
    protected abstract String getErrorMessage(String filterValue, String number);

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        // Must run before anything else, because the scheme query and the SQL below read the
        // fields it sets.
        setBaseData();
        // 判断校验参数设置是否正确并获取结果
        CheckItemLog checkItemLog = new CheckItemLog();
        QFilter idEqFilter = QFilterUtils.getIdEqFilter(iscSchemeId);
        // Each returned row is read below as one filter entry, giving its column name and fixed
        // value.
        DynamicObjectCollection iscSchemes = QueryServiceHelper.query("isc_data_copy",
                "filter_entries.filter_column,filter_entries.filter_value_fixed", idEqFilter.toArray());
        // No rows means the scheme id matched nothing, so the check fails with B before the
        // external database is touched.
        if (CollectionUtils.isEmpty(iscSchemes)) {
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(ResManager.loadKDString("找不到对应集成方案过滤条件",
                    "AbstractOrgIscScheCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
            return checkItemLog;
        }

        // 通过向导中创建的执行sql的组件执行SQL，返回结果
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // Null parameters and a row limit of 1000; only the first row is used afterwards.
        Object iscDataResult = service.executeQuerySql(sql, null, null, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)iscDataResult;
        // A null or empty result fails with B, because there is no root number to compare against.
        if (CollectionUtils.isEmpty(resultList)) {
            return getCheckItemLog(checkItemLog, "B",
                    ResManager.loadKDString("EAS根组织查询失败",
                            "AbstractOrgIscScheCheckPlugin_1", "imsc-dmw-platform", new Object[0]));
        }
        StringBuilder errMsg = new StringBuilder();

        if (CollectionUtils.isEmpty(resultList)) {
            return getCheckItemLog(checkItemLog, "B",
                    ResManager.loadKDString("EAS根组织为空，找不到对应根组织",
                    "AbstractOrgIscScheCheckPlugin_2", "imsc-dmw-platform", new Object[0]));
        }
        // The first row is taken as the root; its fnumber is the value every long-number filter
        // must hold.
        Map<String, Object> map = resultList.get(0);
        String easNumber = (String)map.get("fnumber");
        for (DynamicObject iscScheme : iscSchemes) {
            String filterKey = iscScheme.getString("filter_entries.filter_column");
            // Only filters on flongnumber or longnumber are checked, matched case-insensitively;
            // entries on any other column are ignored.
            if (!"flongnumber".equalsIgnoreCase(filterKey) && !"longnumber".equalsIgnoreCase(filterKey)) {
                continue;
            }
            String filterValue = iscScheme.getString("filter_entries.filter_value_fixed");
            // Exact, case-sensitive match: a filter value of "01" with a root number of "01"
            // passes, while "01.02" against "01" adds a message.
            if (!easNumber.equals(filterValue)) {
                errMsg.append(getErrorMessage(filterValue, easNumber)).append('\n');
            }
        }
        // Stays empty unless the role check fails, and is returned to the caller in paramMap.
        String missRoleType = "";
        if (StringUtils.isNotEmpty(roleTypeXh)) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            QFilter orgFilter = new QFilter("id", "=", rootOrgId);
            // Loads only id, number and the role field for the platform root org.
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle("bos_org",
                    "id,number," + roleTypeXh, new QFilter[] {orgFilter});
            if (bosOrg == null) {
                return getCheckItemLog(checkItemLog, "B",
                        ResManager.loadKDString("星瀚根组织为空，找不到对应根组织。",
                                "AbstractOrgIscScheCheckPlugin_5", "imsc-dmw-platform", new Object[0]));
            }
            boolean isCheckXh = bosOrg.getBoolean(roleTypeXh);
            boolean isCheckEas = getOrgBoolean(map.get(roleTypeEas));
            // Fails only in one direction: the source column is "1" and the platform flag is
            // false. A role present on the platform but absent on the source passes.
            if (isCheckEas && !isCheckXh) {
                missRoleType = roleTypeXh;
                errMsg.append(roleTypeErrMsg);
            }
        }

        // Any collected message fails the check. paramMap carries the missing role field and the
        // root number, and getCheckItemLog leaves the final status as B with the full text.
        if (errMsg.length() > 0) {
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("missRoleType", missRoleType);
            paramMap.put("rootNum", easNumber);
            checkItemLog.setStatus("A");
            checkItemLog.setValidateInfo(errMsg.toString());
            checkItemLog.setParamMap(paramMap);
            return getCheckItemLog(checkItemLog, "B", errMsg.toString());
        }
        // Status A means every checked filter matched and no role was missing.
        checkItemLog.setStatus("A");
        return checkItemLog;
    }

    /**
     * Overwrites the status and info on the given log and returns the same instance.
     */
    private CheckItemLog getCheckItemLog(CheckItemLog checkItemLog, String status, String info) {
        checkItemLog.setStatus(status);
        checkItemLog.setValidateInfo(info);
        return checkItemLog;
    }

    private boolean getOrgBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        // Only the string form "1" counts as true. Integer 1 or "1" gives true; 0, "0" or Boolean
        // true (whose string form is "true") gives false.
        return "1".equals(obj.toString());
    }
}
