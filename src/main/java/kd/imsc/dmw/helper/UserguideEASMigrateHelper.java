/*
 * Runs the migration step of a guided project page. It collects rows from the form's
 * migtreeentryentity grid, dispatches a background schedule job that runs MigrateItemTask, and
 * tracks that job by a task ID. The ID is kept in the model field exectaskid and in the page
 * cache. Project and entry states are one-letter codes on the dmw_project_eas record; the switch
 * comments treat project E as migrating, F as failed, G as complete and H as partly complete.
 * Every state change is saved with SaveServiceHelper or plain SQL and then pulled back into the
 * form by refreshExecData, while progress callbacks poll the task to drive the bars and to detect
 * failure or a task stuck in the scheduled state.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.plugin.formplugin.schedule.task.MigrateItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemTaskClick;

/**
 * @description: EAS金蝶项目迁移部分
 */
public class UserguideEASMigrateHelper {

    /**
     * Action IDs handed to ConfirmCallBackListener, so the form plugin's message-box callback can
     * tell the move-to-background confirmation apart from the stop-migration confirmation.
     */
    private static final String MIGRATE_TO_BACKGROUND_CONFIRM = "migrateToBackgroundConfirm";
    private static final String INTERRUPT_MIGRATE_CONFIRM = "interrupt_migrate_confirm";

    // 用于暂存迁移自己的任务ID，与检查的区分开
    private static final String MIGRATE_TASKID_CACHE = "MIGRATE_TASKID_CACHE";

    /**
     * 300000 milliseconds. execOnProgress uses it to decide that a task still in SCHEDULED state
     * has waited too long and should be reported as a scheduler failure.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;

    /**
     * The model is taken from the view once, in the constructor, and every later read and write in
     * this helper goes through that same model.
     */
    private IFormView view;
    private IDataModel model;

    private UserguideEASMigrateHelper(IFormView view) {
        this.view = view;
        this.model = view.getModel();
    }

    /**
     * Creates a new helper on each call. The instance holds only the view and model, so lasting
     * state lives in the page cache, the form model and the database.
     */
    public static UserguideEASMigrateHelper build(IFormView view) {
        return new UserguideEASMigrateHelper(view);
    }


    /**
     * 开始迁移数据
     * 迁移全部已配置启动方案的项目
     *
     */
    public void startMigrateClick() {
        // The primary keys of these grid rows are the IDs that afterStartExecTask and
        // getMigOldStatus later match against the saved project's treeentryentity rows.
        DynamicObjectCollection migrateItemEntrys = this.getModel().getEntryEntity("migtreeentryentity");
        List<Long> migEntryIds = new ArrayList<>(migrateItemEntrys.size());
        for (DynamicObject migrateItemEntry : migrateItemEntrys) {
            Object scheme = migrateItemEntry.get("startscheme");
            // Rows without a start scheme are skipped. If none remain, executeMigTask shows a tip
            // and dispatches nothing.
            if (scheme != null) {
                migEntryIds.add((Long)migrateItemEntry.getPkValue());
            }
        }
        executeMigTask(migEntryIds);
    }


    /**
     * 每行数据自己的迁移按钮
     * 当前功能单个项目执行
     */
    public void singleMigrate() {
        // Uses the grid's current row, so the action applies to whichever row the per-row button
        // was clicked on.
        int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("migtreeentryentity", selectRow);

        DynamicObject scheme = (DynamicObject)entryRowEntity.get("startscheme");
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("启动方案/服务流程为空，可能已被删除", "UserguideEASMigrateHelper_21",
                    "imsc-dmw-platform", new Object[0]));
            return;
        }

        // A row that has a start scheme but no migrateobjectexec does nothing here and shows no
        // tip.
        DynamicObject migObj = entryRowEntity.getDynamicObject("migrateobjectexec");
        if (migObj != null) {
            List<Long> migEntry = Collections.singletonList((Long)entryRowEntity.getPkValue());
            executeMigTask(migEntry);
        }

    }

    /**
     * 把当前行置为完成状态
     *
     */
    public void markComplete() {
        // Works on the current grid row. If that row has no migrateobjectexec, the method returns
        // before any database write.
        int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        DynamicObject migExec = entryRowEntity.getDynamicObject("migrateobjectexec");
        if (migExec == null) {
            return;
        }
        ProgressBar execProgressShow = this.getView().getControl("exec_progressbar_show");
        execProgressShow.start();

        // Marks one execution row as G directly in the table, keyed by project ID and migrate
        // object. Because the entity layer is bypassed, the project is reloaded below so the new
        // status is seen. The ? placeholders are filled from the SqlParameter array in order.
        final String sql = "update t_dmw_project_eas_obj set fmigratestatus = ? where fid = ? " +
                "and fmigrateobject = ?";
        DB.execute(DBRoute.of("imsc"), sql,
                new Object[] {new SqlParameter(":fmigratestatus", java.sql.Types.VARCHAR, "G"),
                        new SqlParameter(":fid", java.sql.Types.BIGINT, this.getProjectId()),
                        new SqlParameter(":fmigrateobject", java.sql.Types.BIGINT, migExec.getPkValue())});

        // 刷新项目迁移状态
        DynamicObject project = BusinessDataServiceHelper
                .loadSingle(this.getProjectId(), "dmw_project_eas");
        // The reload reads the row just updated by SQL, so the completion checks below already
        // count it as G.
        DynamicObjectCollection migExecEntry = project.getDynamicObjectCollection("treeentryentity");

        // 成功和跳过的
        List<DynamicObject> doneEntries = migExecEntry.stream().filter(
                p -> "G".equals(p.getString("migratestatus"))
                        || "C".equals(p.getString("migratestatus"))).collect(Collectors.toList());

        // Counts G and C rows. For example, rows G, C, G make the project G; rows G, A satisfy
        // only the second check and make it H; any row in another status, such as D or F, leaves
        // the project status as it is. An empty collection counts as all done and sets G.
        if (migExecEntry.size() == doneEntries.size()) { //全部完成
            project.set("projectstatus", "G");
            SaveServiceHelper.save(new DynamicObject[] {project});
            UserguideEASProjectHelper.setProjectStatus(this.getView(), "G"); // 匹配项目状态

        } else {
            List<DynamicObject> doneOrNotStartedEntries = migExecEntry.stream().filter(
                    p -> "G".equals(p.getString("migratestatus"))
                            || "C".equals(p.getString("migratestatus"))
                            || "A".equals(p.getString("migratestatus"))).collect(Collectors.toList());
            if (migExecEntry.size() == doneOrNotStartedEntries.size()) {
                project.set("projectstatus", "H");
                SaveServiceHelper.save(new DynamicObject[] {project});
                UserguideEASProjectHelper.setProjectStatus(this.getView(), "H"); // 匹配项目状态
            }
        }

        // Reloads the project into the form so the grid and status show the change just saved.
        refreshExecData();

    }


    /**
     * 迁移页面初始化
     *
     */
    public void migrateInit() {
        // 初始化页面，如果exectaskid有值，查询状态。包括异常状态
        String execTaskId = (String)this.getModel().getValue("exectaskid");
        // Restores the page on load from the cached project status. A migrating project restarts
        // the bar and reads progress from the task in exectaskid. A completed project shows 100
        // and also disables guidecontent. Failed and partly complete projects show the task's last
        // progress without restarting the bar.
        ProgressBar execProgressBar = this.getView().getControl("exec_progressbarap");
        Label execStatusLabel = this.getView().getControl("execstatuslab");

        Tab tab = this.getView().getControl("guidecontent");
        // 设置页面参数
        UserguideEASProjectHelper.setHookVisible(this.getView());
        String status = getProjectStatus();
        // Statuses other than E, G, F and H leave the tabs and bars untouched. H shows the same
        // completed label text as G.
        switch (status) {
            // 迁移中
            case "E":

                tab.activeTab("tabpageap4");
                // Retry and the earlier tabs are disabled while a migration runs, so neither
                // earlier steps nor a rerun can be started on top of it.
                this.getView().setEnable(Boolean.FALSE,
                        new String[] {"retrymigrate", "tabpageap", "tabpageap1", "tabpageap2", "tabpageap3"});
                execProgressBar.start();
                setProgress(execProgressBar, execTaskId);
                execStatusLabel.setText(
                        ResManager.loadKDString("迁移中", "UserguideEASMigrateHelper_0", "imsc-dmw-platform", new Object[0]));
                break;
            // 迁移完成
            case "G":
                tab.activeTab("tabpageap4");
                this.getView().setEnable(Boolean.FALSE, new String[] {"tabpageap", "tabpageap1", "tabpageap2", "tabpageap3"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"guidecontent"});
                execProgressBar.setPercent(100);
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "UserguideEASMigrateHelper_1",
                        "imsc-dmw-platform", new Object[0]));
                break;
            // 迁移失败
            case "F":
                tab.activeTab("tabpageap4");
                this.getView().setEnable(Boolean.FALSE, new String[] {"tabpageap", "tabpageap1", "tabpageap2", "tabpageap3"});
                setProgress(execProgressBar, execTaskId);
                execStatusLabel.setText(
                        ResManager.loadKDString("迁移失败", "UserguideEASMigrateHelper_2", "imsc-dmw-platform", new Object[0]));
                break;
            // 迁移部分完成
            case "H":
                tab.activeTab("tabpageap4");
                this.getView().setEnable(Boolean.FALSE, new String[] {"tabpageap", "tabpageap1", "tabpageap2", "tabpageap3"});
                setProgress(execProgressBar, execTaskId);
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "UserguideEASMigrateHelper_1",
                        "imsc-dmw-platform", new Object[0]));
                break;
            default:
                break;
        }

    }


    /**
     * 按任务进度设置进度条
     *
     * @param progressBar
     * @param taskId
     */
    private void setProgress(ProgressBar progressBar, String taskId) {
        // Reads the percentage reported by the schedule service for the given task and copies it
        // straight onto the bar.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        int progress = taskInfo.getProgress();
        progressBar.setPercent(progress);
    }


    /**
     * 重试迁移
     * 从所有数据集合中找出未完成的项目重新跑（如果之前是成功的就跳过）
     *
     */
    public void retryMigrateClick() {
        // Retry is allowed only when the project is failed (F) or partly complete (H); otherwise a
        // tip is shown and nothing is dispatched.
        if (!("F".equals(getProjectStatus()) || "H".equals(
                getProjectStatus()))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("状态为迁移失败/迁移部分完成才可以重试。", "UserguideEASMigrateHelper_4",
                            "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("migtreeentryentity");
        // Keeps rows that have both a migrate object and a start scheme and whose entry status is
        // D, F, A or E. Rows in C or G are left out, so entries that already finished are not run
        // again.
        List<Long> migrateEntryIds = entryEntity.stream().filter(p -> {
            return p.getDynamicObject("migrateobjectexec") != null && p.getDynamicObject("startscheme") != null
                    && ("D".equals(p.getString("migratestatus")) || "F".equals(
                    p.getString("migratestatus")) || "A".equals(p.getString("migratestatus"))
                    || "E".equals(p.getString("migratestatus")));
        }).map(n -> (Long)n.getPkValue()).collect(Collectors.toList());
        executeMigTask(migrateEntryIds);
    }


    /**
     * 调用迁移任务
     *
     * @param migrateEntryIds
     */
    private void executeMigTask(List<Long> migrateEntryIds) {
        // An empty selection shows the same tip as a missing start scheme. No task is dispatched
        // and no status is saved.
        if (migrateEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("启动方案/服务流程为空，可能已被删除", "UserguideEASMigrateHelper_21",
                    "imsc-dmw-platform", new Object[0]));
            return;
        }

        // 调用API分发迁移数据
        String taskId = dispatchMigrateTask(migrateEntryIds);
        // 开始执行
        afterStartExecTask(this.getProjectId(), taskId, migrateEntryIds);
    }


    /**
     * Called when the stop confirmation closes, and acts only on Yes. stopTask sends a stop
     * request; the statuses shown on the page change later, when progress polling sees the task
     * end.
     */
    public void interruptMigrate(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String execTaskId = (String)this.getModel().getValue("exectaskid");

            // 中止任务
            ScheduleServiceHelper.stopTask(execTaskId);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("已发送中止请求", "UserguideEASMigrateHelper_6", "imsc-dmw-platform",
                            new Object[0]));
        }
    }


    /**
     * @param formPlugin
     */
    public void migrateToBackgroundConfirm(IFormPlugin formPlugin) {
        // If the task has already ended, only a tip is shown. Otherwise a confirm box is opened,
        // and the move to background itself is left to the plugin callback keyed by
        // MIGRATE_TO_BACKGROUND_CONFIRM.
        String execTaskId = (String)this.getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);

        // 任务结束无需二次确认
        if (execTask.isTaskEnd()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("任务已结束，无需转后台", "UserguideEASMigrateHelper_7", "imsc-dmw-platform",
                            new Object[0]));
        } else {
            this.getView().showConfirm(ResManager.loadKDString(
                    "确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开", "UserguideEASMigrateHelper_8",
                    "imsc-dmw-platform", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(MIGRATE_TO_BACKGROUND_CONFIRM, formPlugin));
        }
    }

    /**
     * 中止迁移执行
     *
     * @param formPlugin
     */
    public void interruptMigrateConfirm(IFormPlugin formPlugin) {
        // The task in exectaskid is queried first. If it has already ended, no confirmation is
        // needed and entries left in F or B are cleaned up before the tip; otherwise the user is
        // asked to confirm and INTERRUPT_MIGRATE_CONFIRM routes the answer to interruptMigrate.
        String execTaskId = (String)this.getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        // 任务结束无需二次确认
        if (execTask.isTaskEnd()) {
            // 根据状态给出提示，如果中止的时候后台系统异常，则更新状态及日志数据
            updateMigrateStatusIfSystemError();
            this.getView().showTipNotification(
                    ResManager.loadKDString("任务已结束，无需中止", "UserguideEASMigrateHelper_10", "imsc-dmw-platform",
                            new Object[0]));
        } else {
            String msg =
                    ResManager.loadKDString("确认要中止迁移执行？", "UserguideEASMigrateHelper_11", "imsc-dmw-platform",
                            new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(INTERRUPT_MIGRATE_CONFIRM, formPlugin));
        }
    }


    /**
     * 中止任务时，若后台系统异常，则更新状态
     * 状态为F/B的条目重置为D并记录日志，项目状态置为F
     */
    private void updateMigrateStatusIfSystemError() {
        // Records whether any entry was reset, so the project is saved and the view refreshed only
        // when something changed.
        boolean hasServerError = false;
        DynamicObject project = BusinessDataServiceHelper
                .loadSingle(this.getProjectId(), "dmw_project_eas");
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");

        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            String migrateStatus = migrateExecEntry.getString("migratestatus");
            // For example, entries F, G and B become D, G and D, each reset entry gets the retry
            // log text, and the project becomes F. If no entry is F or B, nothing is saved.
            if ("F".equals(migrateStatus)
                    || "B".equals(migrateStatus)) {
                migrateExecEntry.set("migratestatus", "D");
                migrateExecEntry.set("migratelog", ResManager.loadKDString("服务异常，请重试",
                        "UserguideEASMigrateHelper_12", "imsc-dmw-platform", new Object[0]));
                hasServerError = true;
            }
        }

        if (hasServerError) {
            project.set("projectstatus", "F");
            SaveServiceHelper.save(new DynamicObject[] {project});

            refreshExecData();
        }
    }


    /**
     * 开始执行后的页面操作逻辑
     *
     * @param taskId
     * @param migrateEntryIds
     */
    private void afterStartExecTask(Long pk, String taskId, List<Long> migrateEntryIds) {
        // 更新项目及条目状态
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pk, "dmw_project_eas");
        // Marks the dispatched entries F in the saved project and sets the project to E with the
        // new task ID. Saving before the page updates means later reloads and progress polls see
        // the new task. The statuses these entries had before are already captured by
        // getMigOldStatus in dispatchMigrateTask.
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            Object scheme = migrateExecEntry.get("startscheme");
            // Entries without a start scheme are not touched, even if their ID is in the list;
            // List.contains scans the whole list for each row.
            if (scheme != null && migrateEntryIds.contains((Long)migrateExecEntry.getPkValue())) {
                migrateExecEntry.set("migratestatus", "F");

            }
        }
        project.set("projectstatus", "E");
        project.set("exectaskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {project});

        // 页面参数处理
        // 1先锁定tab
        this.getView().setEnable(Boolean.FALSE, new String[] {"tabpageap", "tabpageap1", "tabpageap2", "tabpageap3"});
        // 2项目进度总览
        ProgressBar execProgressShow = this.getView().getControl("exec_progressbar_show");
        execProgressShow.start();

        // 3迁移进度
        ProgressBar execProgressBar = this.getView().getControl("exec_progressbarap");
        execProgressBar.start();
        // Resets the migration bar to 0 with a starting message, so the previous run's percentage
        // is not shown for the new task.
        execProgressBar.setPercent(0,
                ResManager.loadKDString("开始执行...", "UserguideEASMigrateHelper_13", "imsc-dmw-platform", new Object[0]));

        // 更新实体执行日志id
        this.getModel().setValue("exectaskid", taskId);

        // 设置状态
        UserguideEASProjectHelper.setProjectStatus(this.getView(), "E");

    }


    /**
     * 查询所选条目迁移前的状态
     *
     * @param migrateEntryIds
     * @return
     */
    private Map<Long, Object> getMigOldStatus(Long pk, List<Long> migrateEntryIds) {
        // Maps each selected entry ID that has a start scheme to its current entry status. The map
        // must be built before afterStartExecTask overwrites those statuses with F, which is why
        // dispatchMigrateTask calls it first.
        Map<Long, Object> map = new HashMap<>(16);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pk, "dmw_project_eas");
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");

        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            Object scheme = migrateExecEntry.get("startscheme");
            if (scheme != null && migrateEntryIds.contains((Long)migrateExecEntry.getPkValue())) {
                map.put((Long)migrateExecEntry.getPkValue(), migrateExecEntry.getString("migratestatus"));
            }
        }
        return map;
    }


    /**
     * 分发迁移数据
     *
     * @return
     */
    private String dispatchMigrateTask(List<Long> migrateEntryIds) {
        // 已经有一个未结束的执行任务时，要在页面提示用户
        String taskIdOld = this.getView().getPageCache().get(MIGRATE_TASKID_CACHE);
        // If an earlier migration task cached on this page has not ended, the method throws. That
        // stops executeMigTask before any status is saved. The cache key is separate from the one
        // used for check tasks.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        if (StringUtils.isNotEmpty(taskIdOld) && !taskInfo.isTaskEnd()) {
            throw new DmwBizException(ResManager.loadKDString("正在迁移中，请先等待执行完成。", "UserguideEASMigrateHelper_14",
                    "imsc-dmw-platform", new Object[0]));
        }

        // 获取选中的状态数据
        Map<Long, Object> migOldStatus = getMigOldStatus(this.getProjectId(), migrateEntryIds);

        // 组装任务参数
        Map<String, Object> param = new HashMap<>(8);
        // The selected IDs, their previous statuses, the database link, project ID and migration
        // model all go into the job parameters for the dispatched task.
        param.put("migrateEntryIds", migrateEntryIds);
        param.put("migOldStatus", migOldStatus);

        // If dblink is empty, the cast value is null and getPkValue throws before anything is
        // dispatched.
        Object dbLinkId = ((DynamicObject)this.getModel().getValue("dblink")).getPkValue();
        param.put("dblinkid", dbLinkId);
        param.put("projectid", this.getProjectId());
        String migrateModel = (String)this.getModel().getValue("migrationmodel");
        param.put("migratemodel", migrateModel);

        // 构建迁移任务 MigrateItemTask
        JobFormInfo jobFormInfo =
                ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("迁移执行任务", "UserguideEASMigrateHelper_15", "imsc-dmw-platform",
                        new Object[0]), MigrateItemTask.class.getName(), CheckItemTaskClick.class.getName(), this.getView(), param);

        // 开启调度
        jobFormInfo.getJobInfo().setAppId("dmw");
        // Dispatches under app ID dmw and returns the new task ID. The ID is cached for the
        // running-task check above, and the job form info is cached as JSON under
        // imsc_jobforminfo.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 缓存迁移任务id
        this.getView().getPageCache().put(MIGRATE_TASKID_CACHE, taskId);

        this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
        return taskId;
    }


    /**
     * 刷新执行进度
     *
     * @param progressEvent
     */
    public void execOnProgress(ProgressEvent progressEvent) {
        // Refreshes the form from the saved project first, then switches on the cached project
        // status. While the status is E it checks the task for failure or a stall; other statuses
        // finish the bar at 100 or stop it.
        String execTaskId = (String)this.getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        Label execStatusLabel = this.getView().getControl("execstatuslab");
        ProgressBar execProgressBar = this.getView().getControl("exec_progressbarap");

        refreshExecData();

        switch (getProjectStatus()) {
            // 迁移中
            case "E": {
                if (!StringUtils.isEmpty(execTaskId)) {
                    // A failed task sets the project to F through handleErrorTaskStatus, which
                    // also saves the project and stops the bar.
                    if (execTask.isFailure()) {
                        // 错误处理
                        handleErrorTaskStatus(execTask.getFailureReason(), execProgressBar);
                        execStatusLabel.setText(ResManager.loadKDString("迁移失败", "UserguideEASMigrateHelper_2",
                                "imsc-dmw-platform", new Object[0]));
                    } else {
                        // 判断是否为后台系统异常
                        boolean isScheduled = StringUtils.equals(execTask.getStatus(), "SCHEDULED");
                        // Counts as stalled when the task is still SCHEDULED more than 300000 ms
                        // after dispatch. For example, polling 301000 ms after dispatch triggers
                        // it, while 299000 ms does not.
                        boolean isTimeOut = System.currentTimeMillis() - execTask.getDispachTime() > FIVE_MINUTES;
                        if (isScheduled && isTimeOut) {
                            progressEvent.setProgress(100);
                            handleScheduleSystemError(execProgressBar);
                            execStatusLabel.setText(ResManager.loadKDString("迁移失败", "UserguideEASMigrateHelper_2",
                                    "imsc-dmw-platform", new Object[0]));
                            break;
                        }
                        int progress = execTask.getProgress();
                        // Progress is capped at 98 while the project is still E; for example, a
                        // task reporting 100 shows 98. The bar reaches 100 only in the F, G or H
                        // branches, once the saved status has changed.
                        progressEvent.setProgress(progress >= 100 ? 98 : progress);
                        execStatusLabel.setText(ResManager.loadKDString("迁移执行中", "UserguideEASMigrateHelper_17",
                                "imsc-dmw-platform", new Object[0]));
                    }
                }

                break;
            }
            // 迁移失败
            case "F":
                // After a failure the retry button is enabled again; it was disabled when the
                // migration started.
                this.getView().setEnable(Boolean.TRUE, new String[] {"retrymigrate"});
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            // 迁移完成
            case "G":
                // G and H both lock the whole guide content and finish the bar at 100.
                this.getView().setEnable(Boolean.FALSE, new String[] {"guidecontent"});
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            // 迁移部分完成
            case "H":
                this.getView().setEnable(Boolean.FALSE, new String[] {"guidecontent"});
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            default:
                // Any other status also enables retry and stops the bar, but does not set the
                // progress to 100.
                this.getView().setEnable(Boolean.TRUE, new String[] {"retrymigrate"});
                execProgressBar.stop();
                break;
        }
    }


    /**
     * 悬浮进度条数据更新
     *
     * @param progressEvent
     * @param projectStatus
     */
    public void setExecProgressPercent(ProgressEvent progressEvent, String projectStatus) {
        // Drives the floating progress bar. The percent is the number of grid rows in C or G times
        // 100, divided by the total row count with integer division; for example, 2 of 3 rows
        // gives 66. An empty grid gives 0.
        DynamicObjectCollection execItemEntry = this.getModel().getEntryEntity("migtreeentryentity");
        int percent;
        List<String> passList = new ArrayList<>(8);
        for (DynamicObject migrateEntry : execItemEntry) {
            String status = migrateEntry.getString("migratestatus");
            if (status.equals("C") || status.equals("G")) {
                passList.add(status);
            }
        }

        percent = execItemEntry.isEmpty() ? 0 : passList.size() * 100 / execItemEntry.size();
        progressEvent.setProgress(percent);

        // The text colour follows the passed project status: red for F, green for G or H, blue for
        // everything else.
        Map<String, Object> styleMap = new HashMap<>(2);
        // 失败
        if (projectStatus.equals("F")) {
            styleMap.put("fc", "#FB2323");
            // 完成/部分完成
        } else if (projectStatus.equals("G")
                || projectStatus.equals("H")) {
            styleMap.put("fc", "#1BA854");
        } else {

            styleMap.put("fc", "#276FF5");
        }
        this.getView().updateControlMetadata("exec_progressbar_show", styleMap);
        // 调用更新控件方法
        view.updateView("exec_progressbar_show");

        // 如果任务已结束，更新进度条状态
        String execTaskId = (String)this.getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);

        // The floating bar stops when there is no task ID, or the task has ended or failed, so
        // polling ends together with the task.
        if (StringUtils.isEmpty(execTaskId) || execTask.isTaskEnd() || execTask.isFailure()) {
            ProgressBar execProgressShow = view.getControl("exec_progressbar_show");
            execProgressShow.stop();

        }
    }

    /**
     * 错误任务处理，主要适用于迁移的异常
     *
     * @param error
     * @param progressBar
     */
    private void handleErrorTaskStatus(String error, ProgressBar progressBar) {
        DynamicObject project = BusinessDataServiceHelper
                .loadSingle(this.getProjectId(), "dmw_project_eas");
        // The bar's key decides which step failed: check_progressbarap marks the project C, and
        // any other key marks it F. In this class it is only called with exec_progressbarap, so
        // the F branch applies.
        if ("check_progressbarap".equals(progressBar.getKey())) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("检查任务执行失败:%s", "UserguideEASMigrateHelper_18", "imsc-dmw-platform", new Object[0]), error));
            project.set("projectstatus", "C");
        } else {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("迁移任务执行失败:%s", "UserguideEASMigrateHelper_19", "imsc-dmw-platform", new Object[0]), error));
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
        progressBar.stop();
    }

    /**
     * 处理调度服务异常
     *
     * @param progressBar
     */
    private void handleScheduleSystemError(ProgressBar progressBar) {
        // Wraps the stalled-scheduler message as an error and sends it through
        // handleErrorTaskStatus, so a stall ends the same way as a failed task: error
        // notification, project F, bar stopped.
        String error = ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                "UserguideEASMigrateHelper_20", "imsc-dmw-platform", new Object[0]);
        // 调用errorHandler
        handleErrorTaskStatus(error, progressBar);
    }

    /**
     * Reloads the project from the database, copies its execution entries and status into the
     * view, then refreshes the model cache and the grid so the page shows what was last saved.
     */
    private void refreshExecData() {
        DynamicObject project = BusinessDataServiceHelper
                .loadSingle(this.getProjectId(), "dmw_project_eas");
        String status = project.getString("projectstatus");
        UserguideEASProjectHelper.updateMigrateExecData(this.getView(), project);
        UserguideEASProjectHelper.setProjectStatus(this.getView(), status);
        this.getModel().updateCache();
        this.getView().updateView("migtreeentryentity");
    }

    /**
     * Returns 0 when existProject is missing from the page cache. A value that is not numeric
     * makes parseLong throw.
     */
    private Long getProjectId() {
        String project = this.getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        } else {
            return Long.parseLong(project);
        }
    }

    /**
     * Reads the status from the page cache, not the database, so it reflects the last value placed
     * there.
     */
    private String getProjectStatus() {
        return this.getView().getPageCache().get("projectstatus");
    }

    private IDataModel getModel() {
        return model;
    }

    private IFormView getView() {
        return view;
    }

}
