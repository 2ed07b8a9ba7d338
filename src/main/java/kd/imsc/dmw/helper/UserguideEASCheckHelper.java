/*
 * Runs the check step of a migration guide form and keeps the form's controls in step with it. The
 * selected check items go to the schedule service as one background job, and the job id and each
 * item's status are written to the saved project record. Callers get an instance through build
 * with the form view. Data is shared through the view's page cache (project id, project status,
 * last dispatched task id, serialized job form info) and through the saved project entity, which
 * checkRefresh reloads into the form after each change. A check starts in startCheckClick,
 * retryCheckClick or singleCheck, and each calls dispatchCheckTask and then afterStartCheck.
 * Progress events go to checkOnProgress and setCheckProgressPercent, and confirm dialogs come back
 * through interruptCheck and toBackground.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemTaskClick;

public class UserguideEASCheckHelper {

    /**
     * The model is taken from the view once, in the constructor, and the helper keeps both for its
     * whole life.
     */
    private IFormView view;
    private IDataModel model;

    /**
     * Callback id given to the dialog in checkToBackgroundConfirm; the plugin's close event
     * carries it together with the answer that toBackground reads.
     */
    private static final String CHECK_TO_BACKGROUND_CONFIRM = "checkToBackgroundConfirm";

    /**
     * Page-cache key for the id of the task last dispatched from this page; dispatchCheckTask
     * reads it to refuse a second check while that task is still running.
     */
    private static final String CHECK_TASKID_CACHE = "check_taskid_cache";

    private UserguideEASCheckHelper(IFormView vw) {
        this.view = vw;
        this.model = vw.getModel();
    }

    public static UserguideEASCheckHelper build(IFormView vw) {
        return new UserguideEASCheckHelper(vw);
    }

    /**
     * Picks the guide's tab and check controls from the project status in the page cache. The
     * progress bar, the status label and the background button are first hidden or disabled, and
     * each status branch then turns on only what it needs. A status other than A to D leaves those
     * defaults and activates no tab. A null isCopy counts as false.
     */
    public void checkInit(Boolean isCopy) {

        String checkTaskId = (String) this.getModel().getValue("checktaskid");
        ProgressBar checkProgressBar = (ProgressBar) this.getView().getControl("check_progressbarap");
        Label checkStatusLabel = (Label) this.getView().getControl("checkstatuslab");

        final Tab tab = (Tab) this.getView().getControl("guidecontent");
        this.getView().setVisible(Boolean.FALSE, new String[]{"check_progressbarap", "checkstatuslab"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"checkbackground"});

        String status = getProjectStatus();
        switch (status) {
            case "A":
                // getProjectId gives 0 when the page cache holds no project id, so a nonzero id
                // means a project has already been chosen.
                if (getProjectId() != 0L) {
                    // 有选择过项目，直接到迁移项配置页面
                    tab.activeTab("tabpageap2");
                } else {
                    if (isCopy != null && isCopy) {
                        // 有点击复制按钮，直接到项目配置页
                        tab.activeTab("tabpageap1");
                    } else {
                        // 没有选择项目，直接到选择项目页
                        tab.activeTab("tabpageap");
                    }
                }
                break;
            // B is the running state, labelled as checking. The bar restarts with the task's
            // current progress, and start and retry are hidden so no second check can be launched
            // from the buttons.
            case "B":
                tab.activeTab("tabpageap3");
                this.getView().setVisible(Boolean.FALSE, new String[]{"startcheck", "retrycheck"});
                checkProgressBar.start();
                this.setProgress(checkProgressBar, checkTaskId);
                checkStatusLabel.setText(ResManager.loadKDString("检查中", "UserguideEASCheckHelper_0", "imsc-dmw-platform", new Object[0]));
                break;
            // C is the failed state: the last task progress is shown, and retry is made both
            // enabled and visible.
            case "C":
                tab.activeTab("tabpageap3");
                this.setProgress(checkProgressBar, checkTaskId);
                checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "UserguideEASCheckHelper_1", "imsc-dmw-platform", new Object[0]));
                this.getView().setEnable(Boolean.TRUE, new String[]{"retrycheck"});

                this.getView().setVisible(Boolean.TRUE, new String[]{"retrycheck"});
                break;
            // D is the passed state: the bar is set to 100 without asking the scheduler, and start
            // stays visible but disabled.
            case "D":
                tab.activeTab("tabpageap3");
                this.getView().setVisible(Boolean.TRUE, new String[]{"startcheck"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"retrycheck"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"startcheck"});
                // 显示完成的进度条
                checkProgressBar.setPercent(100);
                checkStatusLabel.setText(ResManager.loadKDString("检查通过", "UserguideEASCheckHelper_2", "imsc-dmw-platform", new Object[0]));
                break;
        }
    }

    /**
     * 设置检查项目进度条
     */
    private void setProgress(ProgressBar checkProgressBar, String checkTaskId) {
        // The percent is taken straight from the scheduled task's progress, looked up by the id
        // stored in the model field.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(checkTaskId);
        int progress = taskInfo.getProgress();
        checkProgressBar.setPercent(progress);
    }

    /**
     * 点击开始检查
     */
    public void startCheckClick() {
        // Takes the check item pk of every row, not only the failed ones, so one task covers them
        // all. If an earlier task from this page is still running, dispatchCheckTask throws
        // DmwBizException, and afterStartCheck and the success notice are skipped.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("checktreeentryentity");
        List<Object> checkItemIds = entryEntity.stream().map(item -> item.getDynamicObject("checkitem").getPkValue()).collect(Collectors.toList());
        String taskId = dispatchCheckTask(checkItemIds);
        afterStartCheck(getProjectId(), taskId, checkItemIds);
        this.getView().showSuccessNotification(ResManager.loadKDString("迁移项检查运行成功", "UserguideEASCheckHelper_3", "imsc-dmw-platform", new Object[0]));
    }

    /**
     * 点击重试检查
     */
    public void retryCheckClick() {
        // A retry is allowed only while the cached project status is C.
        if (!"C".equals(getProjectStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("检查不通过的情况才可以重试", "UserguideEASCheckHelper_4", "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("checktreeentryentity");
        // Only rows with status A or C are sent again; rows with statuses D, C, A and E give a
        // list of two ids.
        List<Object> checkItemIds = entryEntity.stream()
                .filter(entry -> "A".equals(entry.getString("checkstatus")) || "C".equals(entry.getString("checkstatus")))
                .map(item -> item.getDynamicObject("checkitem").getPkValue()).collect(Collectors.toList());
        // When no row qualifies, nothing is dispatched and no message is shown.
        if (checkItemIds.size() > 0) {
            String taskId = UserguideEASCheckHelper.this.dispatchCheckTask(checkItemIds);
            afterStartCheck(getProjectId(), taskId, checkItemIds);
            this.getView().showSuccessNotification(ResManager.loadKDString("迁移项检查运行成功", "UserguideEASCheckHelper_3", "imsc-dmw-platform", new Object[0]));
        }
    }

    /**
     * 弹窗，询问是否确认转后台执行
     */
    public void checkToBackgroundConfirm(IFormPlugin formPlugin) {
        String checkTaskId = (String) this.getModel().getValue("checktaskid");
        // The task id comes from the model's checktaskid field, not from the page-cache key used
        // by dispatchCheckTask.
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        if (checkTask.isTaskEnd()) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台", "UserguideEASCheckHelper_6", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // The OK/Cancel answer goes back to formPlugin under CHECK_TO_BACKGROUND_CONFIRM;
        // toBackground acts only on Yes.
        this.getView().showConfirm(ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开", "UserguideEASCheckHelper_7", "imsc-dmw-platform", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHECK_TO_BACKGROUND_CONFIRM, formPlugin));
    }

    /**
     * 弹窗，询问是否确认中止检查
     * 任务已结束时，修正卡在中间状态的检查状态
     */
    public void interruptCheckConfirm(IFormPlugin formPlugin) {
        String checkTaskId = (String) this.getModel().getValue("checktaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        // When the task has already ended, no running task will move rows out of the B or F states
        // that afterStartCheck set. So they are repaired here instead of asking to stop.
        if (checkTask != null && checkTask.isTaskEnd()) {
            updateCheckStatusIfSystemError();
            this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需中止", "UserguideEASCheckHelper_8", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // The answer comes back under the callback id interruptCheckConfirm and is handled by
        // interruptCheck.
        this.getView().showConfirm(ResManager.loadKDString("确认要中止检查？", "UserguideEASCheckHelper_9", "imsc-dmw-platform", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("interruptCheckConfirm", formPlugin));
    }

    /**
     * 修改系统异常导致的卡在中间状态的检查状态
     */
    private void updateCheckStatusIfSystemError() {
        // Works on a freshly loaded project entity rather than the form model, so the saved record
        // itself is corrected. Each row in F or B becomes C, with a retry message in both detail
        // fields, and the project becomes C too. It saves and refreshes only when at least one row
        // changed, so an untouched project is not rewritten.
        boolean hasStatusError = false;
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), "dmw_project_eas");
        DynamicObjectCollection checkItemEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            String checkStatus = checkItemEntry.getString("checkstatus");
            if ("F".equals(checkStatus) || "B".equals(checkStatus)) {
                hasStatusError = true;
                checkItemEntry.set("checkstatus", "C");
                checkItemEntry.set("checkdetail", ResManager.loadKDString("服务异常，请重试", "UserguideEASCheckHelper_10", "imsc-dmw-platform", new Object[0]));
                checkItemEntry.set("checkdetail_tag", ResManager.loadKDString("服务异常，请重试", "UserguideEASCheckHelper_10", "imsc-dmw-platform", new Object[0]));
            }
        }
        if (hasStatusError) {
            project.set("projectstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{project});
            this.checkRefresh();
        }
    }

    /**
     * 弹窗确认中止检查后续动作
     */
    public void interruptCheck(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer sends the stop request. Item and project statuses are not changed
        // here; they are left to later progress handling or updateCheckStatusIfSystemError.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String checkTaskId = (String) this.getModel().getValue("checktaskid");
            ScheduleServiceHelper.stopTask(checkTaskId);
        }
    }

    /**
     * 开始检查后处理
     * 更新迁移项，项目，按钮，进度信息
     */
    private void afterStartCheck(Long pk, String taskId, List<Object> checkItemIds) {
        // Must run after dispatchCheckTask returns the id. Only the dispatched items are set to F,
        // and their old detail text is cleared so earlier results no longer show; other rows keep
        // their status. The project is set to B and given the new task id, then saved.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pk, "dmw_project_eas");
        DynamicObjectCollection checkItemEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            DynamicObject checkItem = checkItemEntry.getDynamicObject("checkitem");
            if (checkItemIds.contains(checkItem.getPkValue())) {
                checkItemEntry.set("checkstatus", "F");
                checkItemEntry.set("checkdetail", "");
                checkItemEntry.set("checkdetail_tag", "");
            }
        }
        project.set("projectstatus", "B");
        project.set("checktaskid", taskId);
        SaveServiceHelper.save(new DynamicObject[]{project});

        // Both the step bar and the summary bar start spinning at 0, start and retry are hidden,
        // and checkRefresh pulls the saved project back so the cached status becomes B.
        ProgressBar checkProgressBar = (ProgressBar) this.getView().getControl("check_progressbarap");
        checkProgressBar.start();
        ProgressBar checkProgressShow = (ProgressBar) this.getView().getControl("check_progressbar_show");
        checkProgressShow.start();
        checkProgressBar.setPercent(0, ResManager.loadKDString("开始执行检查...", "UserguideEASCheckHelper_11", "imsc-dmw-platform", new Object[0]));
        this.getView().setVisible(Boolean.FALSE, new String[]{"startcheck", "retrycheck"});
        this.checkRefresh();
    }

    /**
     * 下发检查项任务
     */
    private String dispatchCheckTask(List<Object> checkItemIds) {

        // A check is refused while the task last dispatched from this page has not ended. With no
        // cached id, the && stops before isTaskEnd is read.
        String taskIdOld = this.getView().getPageCache().get(CHECK_TASKID_CACHE);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        if (StringUtils.isNotEmpty(taskIdOld) && !taskInfo.isTaskEnd()) {
            throw new DmwBizException(ResManager.loadKDString("正在检查中，请先等待执行完成。", "UserguideEASCheckHelper_12", "imsc-dmw-platform", new Object[0]));
        }

        // Job parameters are the item ids, the pk of the form's dblink and the project id. The
        // dblink field must hold a value, because its pk is read directly.
        Map<String, Object> param = new HashMap<>(4);
        param.put("checkitemids", checkItemIds);
        Object dbLinkId = ((DynamicObject) this.getModel().getValue("dblink")).getPkValue();
        param.put("dblinkid", dbLinkId);
        param.put("projectid", getProjectId());
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("检查项检查任务", "UserguideEASCheckHelper_13", "imsc-dmw-platform", new Object[0]), CheckItemTask.class.getName(),
                CheckItemTaskClick.class.getName(), this.getView(), param);
        jobFormInfo.getJobInfo().setAppId("dmw");

        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The new id feeds the next concurrency guard. The serialized JobFormInfo is stored for
        // getJobFormInfo, which toBackground needs to register the task with the background
        // client.
        this.getView().getPageCache().put(CHECK_TASKID_CACHE, taskId);
        this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));

        return taskId;
    }

    /**
     * 提示当前有检查项正在被其他用户执行
     */
    public void promptErrorInfo(List<Long> checkItemIds, String name) {
        // Builds one line for each row whose check item id is in checkItemIds, using its 1-based
        // row number and the given name. For example, matches at rows 0 and 2 give lines numbered
        // 1 and 3. The result shows in a one-button dialog whose button 2 is relabelled.
        String title = ResManager.loadKDString("很抱歉！当前有检查项在执行操作中，请稍后再试", "UserguideEASEditPlugin_24", "imsc-dmw-platform", new Object[0]);
        StringBuilder builder = new StringBuilder();
        DynamicObjectCollection checkEntry = this.getModel().getEntryEntity("checktreeentryentity");
        for (int i = 0; i < checkEntry.size(); i++) {
            DynamicObject checkItem = checkEntry.get(i).getDynamicObject("checkitem");
            Object checkItemId = checkItem.getPkValue();
            if (checkItemIds.contains(checkItemId)) {
                builder.append(ResManager.loadKDString("序号%1$s检查项员工信息检查用户%2$s正在执行检查", "UserguideEASEditPlugin_25", "imsc-dmw-platform", new Object[]{i + 1, name}));
                builder.append('\n');
            }
        }
        MessageBoxOptions options = MessageBoxOptions.OK;
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(2, ResManager.loadKDString("我知道了", "UserguideEASEditPlugin_26", "imsc-dmw-platform", new Object[0]));
        this.getView().showConfirm(title, builder.toString(), options, null,
                new ConfirmCallBackListener("", this.getView().getRootControl()), btnNameMaps);
    }

    /**
     * 单条检查当前选中的检查项
     */
    public void singleCheck(){
        // Checks only the current row's item. Unlike ignoreCheck there is no status test here, but
        // the dispatch guard in dispatchCheckTask still applies.
        int selectRow = this.getModel().getEntryCurrentRowIndex("checktreeentryentity");
        DynamicObject checkItemObj = (DynamicObject) this.model.getValue("checkitem", selectRow);
        Long checkItemId = Long.parseLong(checkItemObj.getPkValue().toString());
        List<Object> checkItemIds = Collections.singletonList(checkItemId);
        String taskId = dispatchCheckTask(checkItemIds);
        afterStartCheck(getProjectId(), taskId, checkItemIds);
    }

    /**
     * 忽略当前选中的检查项
     */
    public void ignoreCheck(){
        // Ignoring is refused while the cached project status is B.
        if ("B".equals(getProjectStatus())) {
            // 检查中不可忽略
            this.getView().showTipNotification(ResManager.loadKDString("正在检查中，请在检查执行完成后忽略。", "UserguideEASCheckHelper_14", "imsc-dmw-platform", new Object[0]));
            return;
        }
        ProgressBar checkProgressBar = (ProgressBar) getView().getControl("check_progressbar_show");
        checkProgressBar.start();
        int selectRow = this.getModel().getEntryCurrentRowIndex("checktreeentryentity");
        DynamicObject checkItem = (DynamicObject)this.getModel().getValue("checkitem",selectRow);
        // Status E is written straight into the table by project id and item id, bypassing the
        // save service, so the project is reloaded afterwards to see the change.
        String sql = "update t_dmw_project_eas_check set fcheckstatus = ? where fid = ? and fcheckitem = ?";
        DB.execute(DBRoute.of("imsc"), sql, new Object[]{new SqlParameter(":fcheckstatus", Types.VARCHAR, "E"), new SqlParameter(":fid", Types.BIGINT, getProjectId()),new SqlParameter(":fcheckitem", Types.BIGINT, checkItem.getPkValue())});
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), "dmw_project_eas");
        DynamicObjectCollection checkEntry = project.getDynamicObjectCollection("checktreeentryentity");
        // If every row is now D or E, the project becomes D, is saved, and the page status is
        // updated. For example, rows D and D plus the ignored row give D. An empty entry
        // collection also passes allMatch.
        boolean needUpdateProjectStatus = checkEntry.stream().allMatch(entry ->
                "D".equals(entry.getString("checkstatus")) || "E".equals(entry.getString("checkstatus")));
        if (needUpdateProjectStatus) {
            project.set("projectstatus", "D");
            SaveServiceHelper.save(new DynamicObject[]{project});
            UserguideEASProjectHelper.setProjectStatus(this.getView(), "D");
        }
        this.checkRefresh();
    }

    /**
     * 任务转后台
     */
    public void toBackground(MessageBoxClosedEvent messageBoxClosedEvent,String taskId){
        // Acts only on Yes with a non-blank id. The task is registered with the client proxy, and
        // a subscriber is run once on a thread pool to follow it, but only when the proxy does not
        // know the task yet and a cached JobFormInfo exists. In every Yes case the progress page
        // id is cleared and the form closes.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = getJobFormInfo();
                if (null != jobFormInfo) {
                    TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                    ThreadPools.executeOnce(getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            TaskClientProxy.setProgressPageId(taskId, "");
            this.getView().close();
        }
    }

    /**
     * 检查进行中
     */
    public void checkOnProgress(ProgressEvent progressEvent,List<Long> checkItemIds){
        // A failed task's errorMessage is read from its custom data. If the text contains the
        // localized being-edited-on-PC tail and ids were given, the slice from the first ':' up to
        // that tail is used as the name. With several ids the rows are listed by promptErrorInfo;
        // otherwise a single notification is shown. Progress is then forced to 100, the bar stops,
        // and the rest is skipped.
        String checkTaskId = (String) this.getModel().getValue("checktaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        if (checkTask.isFailure()){
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(checkTask);
            String errorInfo = (String) taskCustomData.get("errorMessage");
            char startMarker = ':';
            String endMarker = ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系管理员。", "UserguideEASEditPlugin_27", "imsc-dmw-platform", new Object[0]);
            int startIndex = errorInfo.indexOf(startMarker);
            int endIndex = errorInfo.indexOf(endMarker);
            if (checkItemIds != null && errorInfo.contains(endMarker)) {
                String name = errorInfo.substring(startIndex, endIndex);
                if (checkItemIds.size() > 1){
                    promptErrorInfo(checkItemIds, name);
                } else {
                    this.getView().showErrorNotification(name + endMarker);
                }
            } else{
                this.getView().showErrorNotification(errorInfo);
            }
            progressEvent.setProgress(100);
            ProgressBar checkProgressBar = (ProgressBar) this.getView().getControl("check_progressbarap");
            checkProgressBar.stop();
            return;
        }
        Label checkStatusLabel = (Label)this.getView().getControl("checkstatuslab");
        ProgressBar checkProgressBar = (ProgressBar)this.getView().getControl("check_progressbarap");
        // The refresh comes before the switch so that getProjectStatus reads the status the task
        // has just saved.
        this.checkRefresh();

        switch(this.getProjectStatus()){
            case "B":
                if (!StringUtils.isEmpty(checkTaskId)) {
                    if (checkTask.isFailure()){
                        progressEvent.setProgress(100);
                        // 任务失败内容
                        String errorMessage = checkTask.getFailureReason();
                        handleErrorTaskStatus(errorMessage, checkProgressBar);
                        checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "UserguideEASCheckHelper_1", "imsc-dmw-platform", new Object[0]));
                        break;
                    }
                    // 任务长时间（5分钟）仍处于计划状态时按调度系统异常处理
                    boolean isScheduled = StringUtils.equals(checkTask.getStatus(), "SCHEDULED");
                    // The wait is measured from the dispatch time: 5 * 60 * 1000 is 300000 ms. A
                    // task still SCHEDULED 301000 ms after dispatch is failed here, the project is
                    // saved as C through handleErrorTaskStatus, and progress goes back to 0.
                    if (isScheduled && System.currentTimeMillis() - checkTask.getDispachTime() > 5 * 60 * 1000) {
                        progressEvent.setProgress(0);
                        // 系统异常提示
                        handleScheduleSystemError(checkProgressBar);
                        checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "UserguideEASCheckHelper_1", "imsc-dmw-platform", new Object[0]));
                        break;
                    }
                    int progress = checkTask.getProgress();
                    // 检查中的进度最高显示为98
                    progressEvent.setProgress(progress >= 100 ? 98 : progress);

                    checkStatusLabel.setText(ResManager.loadKDString("检查中", "UserguideEASCheckHelper_0", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case "D":
                this.getView().setVisible(Boolean.TRUE, new String[]{"startcheck"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"retrycheck"});
                progressEvent.setProgress(100);
                checkProgressBar.stop();
                break;
            // Any status other than B or D, including C from a failed run, offers retry.
            default:
                this.getView().setVisible(Boolean.TRUE, new String[]{"retrycheck"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"retrycheck"});
                progressEvent.setProgress(100);
                checkProgressBar.stop();
                break;
        }

        this.getView().updateView("check_progressbarap");
    }

    /**
     * 设置检查项进度数量
     */
    public void setCheckProgressPercent(ProgressEvent progressEvent, String projectStatus) {
        // The percent is the number of D or E rows times 100, divided by the row count with
        // integer division: 2 of 3 rows gives 66.
        DynamicObjectCollection checkItemEntrys = this.getModel().getEntryEntity("checktreeentryentity");
        List<String> passList = new ArrayList<>(8);
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            String status = checkItemEntry.getString("checkstatus");
            if (status.equals("D")
                || status.equals("E")) {
                passList.add(status);
            }
        }

        if (!checkItemEntrys.isEmpty()){
            int percent = passList.size() * 100 / checkItemEntrys.size();
            progressEvent.setProgress(percent);
        } else {
            // 没有选择检查项的迁移配置
            progressEvent.setProgress(100);
        }

        // The bar's font color is chosen by status: C gets one color, D through H another, and
        // every other status a third. projectStatus must not be null.
        Map<String, Object> styleMap = new HashMap<>(2);
        if (projectStatus.equals("C")){
            styleMap.put("fc","#FB2323");
        } else if (!projectStatus.equals("D")
                && !projectStatus.equals("E")
                && !projectStatus.equals("F")
                && !projectStatus.equals("G")
                && !projectStatus.equals("H")){
            styleMap.put("fc","#276FF5");
        } else {
            styleMap.put("fc","#1BA854");
        }
        this.getView().updateControlMetadata("check_progressbar_show", styleMap);
        view.updateView("check_progressbar_show");

        // 如果检查完成或者出现异常时，取消进度条的转动
        String checkTaskId = (String) this.getModel().getValue("checktaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        // A project that never ran a check has no task id, and so no task to ask.
        if (StringUtils.isEmpty(checkTaskId) || checkTask.isTaskEnd() || checkTask.isFailure()) {
            ProgressBar checkProgressShow = (ProgressBar) view.getControl("check_progressbar_show");
            checkProgressShow.stop();
        }
    }

    /**
     * 任务长时间处于计划状态时，按调度服务异常处理
     */
    private void handleScheduleSystemError(ProgressBar progressBar) {
        // A fixed scheduler message goes through the same failure path as a real task failure.
        String error = ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转", "UserguideEASCheckHelper_18", "imsc-dmw-platform", new Object[0]);
        handleErrorTaskStatus(error,progressBar);
    }

    /**
     * 任务执行失败在界面的内容
     */
    private void handleErrorTaskStatus(String error, ProgressBar progressBar) {
        // The progress bar's key chooses the wording and the saved status. The check bar gives the
        // check-failed message and project status C; any other bar gives the migration-failed
        // message and F. The project is saved and the bar stopped, but the form is not refreshed
        // here.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), "dmw_project_eas");
        if ("check_progressbarap".equals(progressBar.getKey())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("检查任务执行失败:%s", "UserguideEASCheckHelper_19", "imsc-dmw-platform", new Object[0]),
                    error));
            project.set("projectstatus", "C");
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("迁移任务执行失败:%s", "UserguideEASCheckHelper_20", "imsc-dmw-platform", new Object[0]),
                    error));
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        progressBar.stop();
    }

    private Long getProjectId() {
        // The project id comes from the page-cache key existProject. An empty value gives 0; a
        // non-numeric value makes parseLong throw NumberFormatException.
        String project = this.getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        } else {
            return Long.parseLong(project);
        }
    }

    private String getProjectStatus() {
        // The status is read only from the page cache, which setProjectStatus in
        // UserguideEASProjectHelper updates from checkRefresh and ignoreCheck.
        return this.getView().getPageCache().get("projectstatus");
    }

    public void viewlog() {
        // Opens a list in a new main tab, linked to the execution id stored on the current
        // migration row; an empty id is linked as 0. The bill form is chosen by the row's scheme
        // type, and any other type leaves it unset.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        Object iscSchemeType = model.getValue("schemetype", rowIndex);
        String id = (String) this.getModel().getValue("iscexcutionid", rowIndex);
        long resultId;
        if(StringUtils.isEmpty(id)){
            resultId = 0L;
        }else {
            resultId = Long.parseLong(id);
        }
        ListShowParameter parameter = new ListShowParameter();
        LinkQueryPkIdCollection pkIds = new LinkQueryPkIdCollection();
        pkIds.addLinkQueryPkId(resultId);
        parameter.setLinkQueryPkIdCollection(pkIds);
        if ("isc_data_copy_trigger".equals(iscSchemeType)){
            parameter.setBillFormId("isc_data_copy_execution");
        }else if ("isc_service_flow".equals(iscSchemeType)){
            parameter.setBillFormId("isc_sf_proc_inst");
        }

        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 展示检查后数据刷新
     */
    private void checkRefresh() {
        // Reloads the saved project and passes its check data, status and execution information to
        // the view through UserguideEASProjectHelper. It then updates the model cache and redraws
        // the check entry. Each method that saves the project calls this to show the change.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), "dmw_project_eas");
        UserguideEASProjectHelper.setMigrateCheckData(getView(), project);
        String status = project.getString("projectstatus");
        UserguideEASProjectHelper.setProjectStatus(getView(), status);
        UserguideEASProjectHelper.setExecInformation(getView(), getModel());
        this.getModel().updateCache();
        this.getView().updateView("checktreeentryentity");
    }


    private JobFormInfo getJobFormInfo() {
        // Returns null when nothing is cached under imsc_jobforminfo, so toBackground skips
        // registration.
        String jobFormInfoJson = this.getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(jobFormInfoJson)) {
            return null;
        }
        return SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
    }

    private IDataModel getModel() {
        return this.model;
    }

    private IFormView getView() {
        return this.view;
    }
}
