/*
 * Runs a set of configured check items in parallel, then folds the results into the migration
 * project's status. The constructor stores context, progress and request. doExec locks on the
 * requested item ids and calls doCheck. doCheck loads the configs that match those ids and the
 * enable filter, and submits one task per config to a shared pool. It then polls the futures to
 * report completion counts and saves projectstatus on the project, unless the project id is 0 or
 * the project cannot be loaded. Progress is marked complete on every path that returns normally.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.MigrateCheckItemTask;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.utils.QFilterUtils;

/**
 * @Description 具体的检查执行类.迁移检查
 **/
public class MigrateCheckItemAction extends AbstractMigrateAction {

    /**
     * Shared by every instance of this action, so concurrent check runs compete for the same
     * threads.
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("CheckItemAsyncValidator", 8, 16);
    private CheckItemRequestParam requestParam;

    public MigrateCheckItemAction(MigrateContext executeContext, CheckItemRequestParam requestParam,
                                  ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
        getCheckConfMap();
    }

    @Override
    public void doExec() {
        // 枷锁，同一检查项的检查任务不并发
        try (BizLocker locker = BizLocker.create().doLock(requestParam.getMigrateCheckItem())) {
            doCheck();
        }
    }

    private void doCheck() {
        List<MigrateCheckItemConfig> checkItemConfigs = getCheckConfMap();
        List<Future<CheckItemLog>> futures = new ArrayList<>(16);
        for (MigrateCheckItemConfig checkItemConfig : checkItemConfigs) {
            MigrateCheckItemTask task = new MigrateCheckItemTask(checkItemConfig, this.getExecuteContext());
            Future<CheckItemLog> checkResult = POOL.submit(task);
            futures.add(checkResult);
        }

        // 等待所有线程执行完毕
        int complete = 0;
        // Polls until every future reports done, pushing the count to progress only when it rises;
        // with 5 tasks it may report 2, then 5, and it leaves the loop once all 5 are done.
        while (complete != futures.size()) {
            int endCount = Math.toIntExact(futures.stream().filter(Future::isDone).count());
            if (endCount > complete) {
                complete = endCount;
                getProgress().updateComplete(complete);
            }
        }
        // A task that threw, or whose get failed, is logged and counted as a failure; allMatch
        // stops at the first failure.
        boolean isAllSuccess = futures.stream().allMatch(f -> {
            try {
                return f.get().isSuccess();
            } catch (Exception e) {
                log.error("执行出错：", e);
                return false;
            }
        });

        // 更新项目状态
        if (this.getExecuteContext().getProjectId() == 0) {
            getProgress().complete();
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(this.getExecuteContext().getProjectId(),
                "dmw_project_eas");
        if (project == null) {
            getProgress().complete();
            return;
        }
        DynamicObjectCollection checkEntryList = project.getDynamicObjectCollection("checktreeentryentity");

        boolean isAll = true;
        // isAll stays true only if every check entry is D or E, so an empty entry list also counts
        // as all.
        for (DynamicObject checkEntry : checkEntryList) {
            String status = checkEntry.getString("checkstatus");
            if (!"D".equals(status) && !"E".equals(status)) {
                isAll = false;
                break;
            }
        }

        if (project != null) {
            // For example, if all tasks succeed and the entries are D, E, D, projectstatus becomes
            // D; one failed task or one entry in another status gives C.
            if (!isAllSuccess || !isAll) {
                project.set("projectstatus", "C");
            } else {
                project.set("projectstatus", "D");
            }
            SaveServiceHelper.save(new DynamicObject[]{project});

        }
        getProgress().complete();
    }

    private List<MigrateCheckItemConfig> getCheckConfMap() {
        List<MigrateCheckItemConfig> checkItemConfigs = new ArrayList<>(16);
        List<Long> migrateCheckItem = requestParam.getMigrateCheckItem();
        QFilter checkItemFilter = QFilterUtils.getEnableQFilter().and("id", "in", migrateCheckItem);
        Map<Object, DynamicObject> checkItems = BusinessDataServiceHelper.loadFromCache("dmw_checkitem_eas",
                checkItemFilter.toArray());
        for (DynamicObject obj : checkItems.values()) {
            checkItemConfigs.add(MigrateCheckItemConfig.build(obj));
        }
        return checkItemConfigs;
    }

}
