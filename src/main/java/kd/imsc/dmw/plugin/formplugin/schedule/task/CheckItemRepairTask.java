/*
 * Runs a repair over selected check items as a scheduled task. The task id is added to the
 * incoming params, and the check item ids are copied into the taskData map. taskData is fed back
 * as the task's custom data before the repair processor built from those params runs.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

public class CheckItemRepairTask extends AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Written into map before getRepairProcessor(map), so the factory gets this task's id
        // together with the caller's params.
        map.put("taskId", taskId);
        Map<String, Object> taskData = (Map<String, Object>) map.get("taskData");
        List<Long> checkItemIds = (List<Long>) map.get("checkitemids");

        // taskData must be in the params. If it is missing, this put throws a
        // NullPointerException.
        taskData.put("checkitemids", checkItemIds);

        MigrateActionProcessor repairProcessor = MigrateActionFactory.getRepairProcessor(map);
        repairProcessor.getContext().getProgressController().feedbackCustData(taskData);
        repairProcessor.doProcess();
    }
}
