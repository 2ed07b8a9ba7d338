/*
 * Repairs a main account book by overwriting its number in bd_accountbookstype with the number
 * carried over from the check step. The check item log in the parameter must hold a param map with
 * the book id under "id" and the EAS number under "EAS_NUMBER". A missing map, a missing record or
 * a save failure each return status "B" with a fail count of one. A successful save returns "A"
 * with a success count of one.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.fi.gl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;

public class MainAccountBookRepairPlugin implements ICheckRepairPlugin {
    private static final String TABLE_NAME = "bd_accountbookstype";
    private final static Log logger = LogFactory.getLog(MainAccountBookRepairPlugin.class);


    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        CheckItemLog checkItemLog = param.getCheckItemLog();
        Map<String, Object> paramMap = checkItemLog.getParamMap();
        // A null map means the check step left no repair data, so this returns the check plugin's
        // message that the main book is missing or duplicated in either system.
        if (paramMap == null) {
            String errMsg = ResManager.loadKDString("星瀚或EAS系统中不存在或存在多个主账簿。", "MainAccountBookCheckPlugin_0", "imsc-dmw-platform");
            repairResponse.setDetail(errMsg);
            repairResponse.setFailCount(1L);
            repairResponse.setStauts("B");
            return repairResponse;
        }
        // These casts assume the check step stored a Long and a String; any other type throws
        // ClassCastException before anything is saved.
        Long accountBookId = (Long) paramMap.get("id");
        String mainAccountNum = (String) paramMap.get("EAS_NUMBER");
        DynamicObject mainAccount = BusinessDataServiceHelper.loadSingle(accountBookId, TABLE_NAME);
        // The record may have been deleted between the check and the repair, so a null load fails
        // without saving.
        if (mainAccount == null) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(ResManager.loadKDString("找不到对应主账簿，可能已被删除。", "MainAccountBookRepairPlugin_1", "imsc-dmw-platform"));
            return repairResponse;
        }
        mainAccount.set("number", mainAccountNum);
        try {
            // The save operation runs with null options, and its exceptions are caught so that one
            // failure is reported rather than thrown.
            SaveServiceHelper.saveOperate(TABLE_NAME, new DynamicObject[]{mainAccount}, null);
            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
        } catch (Exception e) {
            logger.error(e);
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(e.getMessage());
        }

        return repairResponse;
    }


}
