/*
 * Runs a check over the selected check items of a project as a scheduled task. It reads the db
 * link, project and item ids from the params and creates a fresh batch id. It then builds the
 * check-item processor with this task's id, feeds the item ids back as custom data and runs the
 * processor.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

public class CheckItemTask extends AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Both values are unboxed into primitives, so a missing dblinkid or projectid throws a
        // NullPointerException.
        long dbLinkId = (Long) map.get("dblinkid");
        long projectId = (Long) map.get("projectid");
        List<Long> checkItemIds = (List<Long>) map.get("checkitemids");
        Map<String, Object> checkItemIdMap = new HashMap<>(2);
        checkItemIdMap.put("checkitemids", checkItemIds);

        // A random UUID with its four dashes removed gives a 32-character hex batch id, new on
        // every run.
        String batch = UUID.randomUUID().toString().replace("-", "");
        MigrateActionProcessor checkItemProcessor = MigrateActionFactory.getCheckItemProcessor(projectId, checkItemIds, batch, dbLinkId, this.taskId);
        // Fed back before doProcess, so the item ids are in the task's custom data while the check
        // runs.
        checkItemProcessor.getContext().getProgressController().feedbackCustData(checkItemIdMap);
        checkItemProcessor.doProcess();
    }
}
