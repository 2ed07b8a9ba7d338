/*
 * Builds processors for three EAS jobs: checking items, repairing check items and executing
 * migration. Each builder creates a MigrateProgress for the task id, fills a fresh MigrateContext
 * and wraps the request in a param object. It then passes a one-action list to
 * MigrateActionProcessor.build. That action gets the same progress controller through an
 * ActionProgress sized by the number of ids. Calling doProcess on the returned processor runs the
 * action.
 */
package kd.imsc.dmw.engine.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateCheckItemAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateExecAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateRepairAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemRequestParam;
import kd.imsc.dmw.engine.eas.core.param.MigrateRequestParam;
import kd.imsc.dmw.engine.eas.core.param.RepairRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;

public class MigrateActionFactory {

    /**
     * The caller supplies the batch. checkItemIds must be non-null because its size sizes the
     * action progress; an empty list gives a size of zero.
     */
    public static MigrateActionProcessor getCheckItemProcessor(long projectId, List<Long> checkItemIds, String batch, Long dbLink, String taskId) {

        MigrateProgress progressController = new MigrateProgress(taskId, 20);
        CheckItemRequestParam param = new CheckItemRequestParam(checkItemIds, dbLink);
        MigrateContext migrateContext = new MigrateContext();
        migrateContext.setBatch(batch);
        migrateContext.setDbLinkId(dbLink);
        migrateContext.setProjectId(projectId);
        migrateContext.setTaskId(taskId);
        migrateContext.setProgressController(progressController);

        List<AbstractMigrateAction> actions = new ArrayList<>(4);
        actions.add(new MigrateCheckItemAction(migrateContext, param, new ActionProgress(80, progressController, checkItemIds.size())));
        return MigrateActionProcessor.build(actions, migrateContext);

    }

    /**
     * Expects the map keys dbLinkId, repairIds, taskId, checkItemLog, checkresult, checkdetail and
     * projectId. Values are cast without checks, so a wrong type throws ClassCastException, and a
     * missing repairIds makes repairIds.size() throw.
     */
    public static MigrateActionProcessor getRepairProcessor(Map<String, Object> params) {

        Long dbLink = (Long) params.get("dbLinkId");
        List<Long> repairIds = (List<Long>) params.get("repairIds");
        MigrateProgress progressController = new MigrateProgress((String) params.get("taskId"), 20);
        CheckItemLog checkItemLog = JSONObject.parseObject((String)params.get("checkItemLog"),CheckItemLog.class);
        RepairRequestParam repairParam = new RepairRequestParam(repairIds, dbLink, (String)params.get("checkresult"), (String)params.get("checkdetail"), checkItemLog);
        MigrateContext migrateContext = new MigrateContext();
        // Each repair run gets a new batch: a random UUID with its hyphens removed. For example,
        // 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character
        // 123e4567e89b12d3a456426614174000.
        String batch = UUID.randomUUID().toString().replace("-", "");
        migrateContext.setBatch(batch);
        migrateContext.setDbLinkId(dbLink);
        // Going through String.valueOf accepts projectId as a Long, an Integer or a numeric
        // String. A missing key becomes the text null, and Long.parseLong then throws
        // NumberFormatException.
        String projectId = String.valueOf(params.get("projectId"));
        migrateContext.setProjectId(Long.parseLong(projectId));

        migrateContext.setTaskId((String) params.get("taskId"));
        migrateContext.setProgressController(progressController);

        List<AbstractMigrateAction> actions = new ArrayList<>(4);
        actions.add(new MigrateRepairAction(migrateContext, repairParam, new ActionProgress(80, progressController, repairIds.size())));
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * Reads dblinkid, migrateEntryIds, migOldStatus and projectid from the map, then loads the
     * project's begin date, begin period and EAS organisation range from its dmw_project_eas
     * record.
     */
    public static MigrateActionProcessor getMigrateProcessor(Map<String, Object> map, String taskId) {

        // Unboxing into the primitive long throws NullPointerException when dblinkid is absent.
        long dbLinkId = (Long) map.get("dblinkid");
        List<Long> migrateEntryIds = (List<Long>) map.get("migrateEntryIds");
        Map<Long, Object> migOldStatus = (Map<Long, Object>) map.get("migOldStatus");
        MigrateProgress migrateProgress = new MigrateProgress(taskId, 20);

        MigrateContext context = new MigrateContext();
        context.setProjectId((Long) map.get("projectid"));
        // 项目的开始日期、开始期间和EAS组织范围传给启动方案
        DynamicObject project = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "dmw_project_eas");
        context.setBeginDate(project.getDate("begindate"));
        context.setBeginPeriodYear(project.getInt("beginperiodyear"));
        context.setBeginPeriodMonth(project.getInt("beginperiodmonth"));
        context.setEasOrgRange(project.getString("easorgrange_tag"));
        context.setProgressController(migrateProgress);
        context.setDbLinkId(dbLinkId);
        context.setTaskId(taskId);

        MigrateRequestParam param = new MigrateRequestParam(migrateEntryIds, dbLinkId, migOldStatus);

        List<AbstractMigrateAction> actions = new ArrayList<>(16);
        // The migrate entry count sizes the ActionProgress, and migOldStatus reaches the action
        // inside the request param.
        actions.add(new MigrateExecAction(context, param, new ActionProgress(80, migrateProgress, migrateEntryIds.size())));
        return MigrateActionProcessor.build(actions, context);
    }
}
