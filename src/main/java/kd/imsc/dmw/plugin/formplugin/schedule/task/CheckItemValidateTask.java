/*
 * Runs a check over given check items for a batch supplied by the caller. The project id is fixed
 * at 0. The caller's taskData map becomes the task's custom data before the check-item processor
 * runs.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

public class CheckItemValidateTask extends AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        List<Long> checkItemIds = (List<Long>) map.get("checkitemids");
        Object dbLinkId = map.get("dblinkid");
        String batch = (String) map.get("batch");

        Map<String, Object> taskData = (Map<String, Object>) map.get("taskData");

        // Unlike CheckItemTask, this passes project id 0L and reuses the caller's batch instead of
        // generating one. dbLinkId is cast to Long here, not unboxed.
        MigrateActionProcessor checkItemProcessor = MigrateActionFactory.getCheckItemProcessor(0L, checkItemIds, batch, (Long) dbLinkId, this.taskId);
        checkItemProcessor.getContext().getProgressController().feedbackCustData(taskData);
        checkItemProcessor.doProcess();
    }
}
