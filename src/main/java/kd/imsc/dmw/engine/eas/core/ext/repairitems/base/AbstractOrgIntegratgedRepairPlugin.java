/*
 * Repairs an integration scheme so that its copy starts from the EAS root organization. doExecute
 * loads the isc_data_copy record whose id a subclass returns, asks getRootNodeNum for the root
 * unit's number over the run's database link, writes the parent field and root criterion into the
 * record and saves it. Each path returns a RepairResponse with status A and a success count of 1,
 * or with status B, a fail count of 1 and a detail message.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.OperationUtils;

public abstract class AbstractOrgIntegratgedRepairPlugin implements ICheckRepairPlugin {

    private static final String ROOT_NUM = "rootNum";

    private static final String ERR_MSG = "errMsg";

    /**
     * Looks up one base unit by a fixed id and returns only its number.
     */
    private static final String SQL = "select FNUMBER  from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    /**
     * Subclasses return the id of the isc_data_copy record that this repair edits.
     */
    protected abstract Long getIscSchemeId();

    /**
     * Reads the number of one fixed base unit; with several rows the last one wins, and with none
     * rootNum stays unset and errMsg tells why.
     */
    protected Map<String, String> getRootNodeNum(Long dbLinkId) {
        Map<String, String> resultMap = new HashMap<>(2);
        IscService service = new IscServiceImpl(dbLinkId);
        Object iscDataResult = service.executeQuerySql(SQL, null, null, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        if (CollectionUtils.isNotEmpty(resultList)) {
            for (Map<String, Object> row : resultList) {
                String rootNumber = (String) row.get("fnumber");
                resultMap.put(ROOT_NUM, rootNumber);
            }
        }
        // Also covers a row whose fnumber is null, since put stores null and this get still finds
        // nothing.
        if (resultMap.get(ROOT_NUM) == null) {
            resultMap.put(ERR_MSG, ResManager.loadKDString("EAS根组织查询失败", "AbstractOrgIntegratgedRepairPlugin_1",
                "imsc-dmw-platform", new Object[0]));
        }
        return resultMap;
    }

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();

        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle(this.getIscSchemeId(), "isc_data_copy");
        if (iscDataCopy == null) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(ResManager.loadKDString("找不到对应的数据集成方案，可能已被删除", "AbstractOrgIntegratgedRepairPlugin_0",
                "imsc-dmw-platform", new Object[0]));
            return repairResponse;
        }
        // The scheme check comes first, so a missing scheme never leads to an EAS query.
        Map<String, String> resultMap = this.getRootNodeNum(param.getDbLinkId());
        if (resultMap.get(ROOT_NUM) == null) {
            repairResponse.setStauts("B");
            repairResponse.setDetail(resultMap.get(ERR_MSG));
            repairResponse.setFailCount(1L);
            return repairResponse;
        }
        // The copy links rows through the parent field, uses no default root parent and starts
        // from the unit whose number matches; a root number of 01 gives the criterion number=01.
        iscDataCopy.set("parent_field", "parent");
        iscDataCopy.set("default_root_parent", "");
        iscDataCopy.set("root_node_creteria", "number=" + resultMap.get(ROOT_NUM));
        OperationResult operationResult =
            OperationUtils.OperateSingleDynamic("save", "isc_data_copy", iscDataCopy);
        if (operationResult.isSuccess()) {
            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
        } else {
            // The save result's error detail becomes the response detail.
            String errMsg = OperationUtils.getErrDetail(operationResult);
            repairResponse.setDetail(errMsg);
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
        }
        return repairResponse;

    }
}
