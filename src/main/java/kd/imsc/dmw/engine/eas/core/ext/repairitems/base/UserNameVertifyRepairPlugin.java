/*
 * Turns off the user-name check by saving enableusernamecheck as false into the bos_user bill
 * parameters, and reports the outcome as a single-item repair result.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;

public class UserNameVertifyRepairPlugin implements ICheckRepairPlugin {
    private final static Log logger = LogFactory.getLog(UserNameVertifyRepairPlugin.class);

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        // Only this one key is written to the bos_user parameters.
        Map<String, Object> map = new HashMap<>(2);
        map.put("enableusernamecheck", false);
        try {
            ParameterWriter.saveBillParameter("bos_user", map);
        } catch (Exception e) {
            logger.error(e);
            repairResponse.setDetail(e.getMessage());
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            return repairResponse;
        }

        // Reached only when the save did not throw.
        repairResponse.setStauts("A");
        repairResponse.setSuccessCount(1L);
        return repairResponse;
    }

}
