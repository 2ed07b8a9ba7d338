/*
 * Compares the platform's root administrative org with a root row read from the source database
 * through the db link. It first loads the platform root's number and name from cache and fails
 * with B if that root is missing. It then runs a fixed query and compares number and name exactly.
 * Any difference fails with B and records the platform root's entity and primary key as the failed
 * record.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;

/**
 * 行政组织一致性校验，对行政组织根节点做比较
 */
public class AdminOrgCheckPlugin implements IMigrateCheckItemPlugin {
    /**
     * Returns number and name for a single row selected by a fixed FID; it runs on the source
     * database, not the platform.
     */
    private final static String SQL = "select fnumber,fname_l2 from T_ORG_Admin where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        // 判断校验参数设置是否正确并获取结果
        CheckItemLog checkItemLog = new CheckItemLog();
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // Only number and name are loaded, and they are read from cache, so these values can lag
        // behind the database.
        DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_adminorg", "number,name");
        // Stops before any external query is run.
        if (bosOrg == null) {
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(ResManager.loadKDString("星瀚根组织为空，找不到对应根组织",
                    "AdminOrgCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
            return checkItemLog;
        }
        String xhNumber = bosOrg.getString("number");
        String xhName = bosOrg.getString("name");
        // 通过向导中创建的执行sql的组件执行SQL，返回结果
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // Row limit of 1000, but only the first row is compared.
        Object iscDataResult = service.executeQuerySql(SQL, null, null, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)iscDataResult;
        // An empty EAS result fails with B; a null one skips every comparison and falls through to status A.
        if (resultList != null) {
            if (CollectionUtils.isEmpty(resultList)) {
                checkItemLog.setStatus("B");
                checkItemLog.setValidateInfo(ResManager.loadKDString("EAS根组织为空，找不到对应根组织",
                        "AdminOrgCheckPlugin_1", "imsc-dmw-platform", new Object[0]));
                return checkItemLog;
            }

            Map<String, Object> map = resultList.get(0);
            String easNumber = (String)map.get("fnumber");
            String easName = (String)map.get("fname_l2");
            StringBuilder builder = new StringBuilder();
            // Exact, case-sensitive comparison: "01" against "001" counts as a mismatch.
            if (!xhNumber.equals(easNumber)) {
                builder.append(String.format(ResManager.loadKDString("星瀚根组织(%1$s)与EAS根组织(%2$s)编码不一致",
                        "AdminOrgCheckPlugin_3", "imsc-dmw-platform", new Object[0]), xhNumber, easNumber));
            }
            // The newline is added before the name message even when it is the only message, so
            // the text can start with a line break.
            if (!xhName.equals(easName)) {
                builder.append("\n").append(String.format(ResManager.loadKDString("星瀚根组织(%1$s)与EAS根组织(%2$s)名称不一致",
                        "AdminOrgCheckPlugin_4", "imsc-dmw-platform", new Object[0]), xhName, easName));
            }

            // Either mismatch fails the check; the entity name and primary key let the caller
            // locate the platform record.
            if (StringUtils.isNotEmpty(builder.toString())) {
                checkItemLog.setStatus("B");
                checkItemLog.setXhEntityName("bos_adminorg");
                checkItemLog.setXhNoPassIds(Collections.singletonList(bosOrg.getPkValue()));
                checkItemLog.setValidateInfo(builder.toString());
                return checkItemLog;
            }
        }
        // Reached when both number and name match.
        checkItemLog.setStatus("A");
        return checkItemLog;
    }
}
