/*
 * Repairs an integration scheme's filter and, when needed, a role flag on the root organization,
 * using values that a prior check stored in the check log's parameter map. doExecute loads the
 * isc_data_copy record whose id a subclass returns, sets every long-number filter entry to the
 * root number and saves it, then may mark one role field on the root bos_org record. Any failure
 * returns status B with a fail count of 1; reaching the end returns status A with a success count
 * of 1.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.StringUtils;

public abstract class AbstractOrgIscScheRepairPlugin implements ICheckRepairPlugin {

    private static final Log logger = LogFactory.getLog(AbstractOrgIscScheRepairPlugin.class);

    protected abstract Long getIscSchemeId();

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        CheckItemLog checkItemLog = param.getCheckItemLog();
        Map<String, Object> paramMap = checkItemLog.getParamMap();

        // Both values come from the check item's parameter map: rootNum fills the filters and
        // missRoleType names a bos_org field.
        String rootNumber = (String) paramMap.get("rootNum");
        String missRoleType = (String) paramMap.get("missRoleType");

        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle(this.getIscSchemeId(), "isc_data_copy");
        if (iscDataCopy == null) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(ResManager.loadKDString("找不到对应集成方案过滤条件", "AbstractOrgIscScheRepairPlugin_0", "imsc-dmw-platform", new Object[0]));
            return repairResponse;
        }
        DynamicObjectCollection filterEntries = iscDataCopy.getDynamicObjectCollection("filter_entries");
        // Only entries whose filter column is flongnumber or longnumber, in any letter case, get
        // the root number as their fixed value; other entries keep theirs.
        for (DynamicObject filterEntry : filterEntries) {
            String filterColumn = filterEntry.getString("filter_column");
            if ("flongnumber".equalsIgnoreCase(filterColumn) || "longnumber".equalsIgnoreCase(filterColumn)) {
                filterEntry.set("filter_value_fixed", rootNumber);
            }
        }

        // A thrown exception and a refused save both count as a failure.
        try {
            OperationResult operationResult = OperationUtils.OperateSingleDynamic("save", "isc_data_copy", iscDataCopy);
            if (!operationResult.isSuccess()) {
                repairResponse.setStauts("B");
                repairResponse.setFailCount(1L);
                repairResponse.setDetail(OperationUtils.getErrDetail(operationResult));
                return repairResponse;
            }
        } catch (Exception e) {
            logger.error(e);
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(e.getMessage());
            return repairResponse;
        }

        // When missRoleType is empty or absent, no org change is made and the repair succeeds
        // after the scheme save.
        if (StringUtils.isNotEmpty(missRoleType)) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            QFilter orgFilter = new QFilter("id", "=", rootOrgId);
            // The field named by missRoleType is loaded along with id and number so that it can be
            // set to 1 and saved.
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle("bos_org", "id,number," + missRoleType, new QFilter[]{orgFilter});
            bosOrg.set(missRoleType, "1");
            try {
                SaveServiceHelper.save(new DynamicObject[]{bosOrg});
            } catch (Exception e) {
                logger.error(e);
                repairResponse.setStauts("B");
                repairResponse.setFailCount(1L);
                repairResponse.setDetail(e.getMessage());
                return repairResponse;
            }

        }
        repairResponse.setStauts("A");
        repairResponse.setSuccessCount(1L);
        return repairResponse;
    }


}
