/*
 * Scheduled task entry point: on execute it passes the job parameters and its own task id to
 * MigrateActionFactory, then runs the returned migrate processor's doProcess.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;

/**
 * 迁移执行任务：按迁移项目选中的分录执行集成方案
 */
public class MigrateItemTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        MigrateActionFactory.getMigrateProcessor(map, this.taskId).doProcess();
    }
}
