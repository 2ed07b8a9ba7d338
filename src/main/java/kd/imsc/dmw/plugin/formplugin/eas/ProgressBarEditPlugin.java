/*
 * Runs a check-item repair as a scheduled task and tracks it in a progress dialog. On open it
 * either dispatches a new task built from the caller's custom parameters, locking each passed
 * check item id first, or attaches to the task id it was given. It then caches the task id and the
 * serialized job info in the page cache, where click, onProgress and beforeClosed read them back.
 * Progress ticks poll the task; once it has ended they release the locks, record repairstatus and
 * close the dialog. The transfer button instead hands the task to a background monitor, and on
 * close the task id and the caller's row go back to the parent page.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemRepairTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.ProgressBarTaskClick;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 检查项修复任务主页面
 */
public class ProgressBarEditPlugin extends ImbdDymicTplEditPlugin implements ProgresssListener {
    // 进度条控件标识
    private static final String PROGRESS_BAR = "progressbar";
    //转入后台
    private static final String TO_BACKGROUND_BTN = "btnok";
    //任务信息descript
    private static final String REPAIR_JOB_JSON = "repair_job_json";//修复任务
    /**
     * Page-cache flag set by the first progress tick that sees the task ended; the following tick
     * uses it to finish at 100 and close.
     */
    private static final String CACHEKEY_ISFINISHED = "cachekey_isfinished";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加点击事件
        this.addClickListeners(TO_BACKGROUND_BTN);
        //进度条加载完成事件
        final ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取对话框的初始数据
        // key值都是对话框设置的。
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Collects the caller's custom parameters as the task's parameter set; the dispatched task
        // id is later put into the same map.
        Map<String, Object> param = new HashMap<>(8);
        //项目id
        param.put("projectId", formShowParameter.getCustomParam("projectId"));
        //数据库id
        param.put("dbLinkId", formShowParameter.getCustomParam("dbLinkId"));
        //检查任务id
        param.put("taskId", formShowParameter.getCustomParam("taskId"));
        //选中检查结果id集合
        param.put("repairIds", formShowParameter.getCustomParam("repairIds"));
        //检查结果数据
        param.put("checkresult", formShowParameter.getCustomParam("checkresult"));
        // 修复项数据
        param.put("checkdetail", formShowParameter.getCustomParam("checkdetail"));
        param.put("taskData", formShowParameter.getCustomParam("taskData"));
        param.put("checkItemLog", formShowParameter.getCustomParam("checkItemLog"));
        param.put("row", formShowParameter.getCustomParam("row"));
        param.put("checkitemids", formShowParameter.getCustomParam("checkitemids"));

        //将单据页面传递的参数封装成任务参数集
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("检查项修复任务", "CheckTestDlgEditPlugin_14", "imsc-dmw-platform", new Object[0]), CheckItemRepairTask.class.getName(),
                ProgressBarTaskClick.class.getName(), this.getView(), param);
        //appid为dmw
        jobFormInfo.getJobInfo().setAppId("dmw");
        // 校验是否存在检查项任务id
        Object taskIdParam = param.get("taskId");
        // A missing or empty taskId means no task exists yet, so a new one is dispatched;
        // otherwise the dialog reattaches to the given task.
        String taskId = taskIdParam == null ? null : String.valueOf(taskIdParam);
        List<Long> checkItemIds = (List<Long>) param.get("checkitemids");
        if (taskId == null || "".equals(taskId)) {
            //没有传入taskid说明是第一次打开
            if (checkItemIds != null) {
                // Each check item id is locked before the task starts; the locks are released once
                // the task is seen ended, either on open below or in onProgress.
                for (Long id : checkItemIds) {
                    BizLocker.create().doLock(id);
                }
            }
            //根据任务信息创建定时任务并返回定时任务id
            taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            param.put("taskId", taskId);
        }
        //修复任务id放到页面缓存
        this.getView().getPageCache().put("repair_jobid_cache", taskId);
        //修复任务信息放到页面缓存
        this.getView().getPageCache().put(REPAIR_JOB_JSON, JSON.toJSONString(jobFormInfo));

        final ProgressBar progressBar = this.getView().getControl(PROGRESS_BAR);
        TaskInfo progressTask = ScheduleServiceHelper.queryTask(taskId);
        // An already ended task skips the animation: the bar is filled, the transfer button is
        // disabled and the locks are released at once.
        if (progressTask.isTaskEnd()) {
            // 当前任务已经执行结束，直接设置进度条的百分比为100
            //设置进度条完成
            progressBar.setPercent(100);
            //设置转入后台不可点击
            this.getView().setEnable(Boolean.FALSE, TO_BACKGROUND_BTN);
            if (checkItemIds != null) {
                for (Long id : checkItemIds) {
                    BizLocker.doRelease(id);
                }
            }
        } else {
            // 当前任务正在执行中，启动进度条动画
            progressBar.start();
            //设置进度条进度
            progressBar.setPercent(30);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String taskId = this.getView().getPageCache().get("repair_jobid_cache");
        if (key.equals(TO_BACKGROUND_BTN)) {
            // A task that TaskClientProxy already tracks is not added again, and if no job JSON
            // was cached nothing is registered.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = this.getJobFormInfo();
                if (jobFormInfo != null) {
                    TaskClientProxy.addTask(getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                    // The subscriber runs once on a pool thread with the current request context
                    // and this task id.
                    ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            //清除该任务与进度页面的关联
            TaskClientProxy.setProgressPageId(taskId, "");
            //关闭进度条界面
            this.getView().close();
        }

    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        final ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        String progressBarKey = progressBar.getKey();
        String repairTaskId = this.getView().getPageCache().get("repair_jobid_cache");
        // The task is re-queried on every tick, and the lock ids come from the task's custom data
        // rather than from the form parameters.
        TaskInfo repairTask = ScheduleServiceHelper.queryTask(repairTaskId);
        Map<String, Object> customDataRepair = ScheduleHelper.getTaskCustomData(repairTask);
        if (PROGRESS_BAR.equals(progressBarKey)) {
            if (repairTask.isTaskEnd()) {
                //任务结束则释放锁
                List<Long> checkItemIds = (List<Long>) customDataRepair.get("checkitemids");
                if (checkItemIds != null) {
                    for (Long id : checkItemIds) {
                        BizLocker.doRelease(id);
                    }
                }
                // 当前任务已经执行结束
                boolean isFinished = this.isFinished();
                setFinished(true);
                if (isFinished) {
                    // 任务结束后再次执行到此，设置进度条百分比为100
                    progressEvent.setProgress(100);
                    // 不可转入后台执行
                    this.getView().setEnable(Boolean.FALSE, TO_BACKGROUND_BTN);
                    // A failed task is recorded as repairstatus B; otherwise the status comes from
                    // the repairstatus key of the task's JSON data.
                    if (repairTask.isFailure()) {
                        this.getView().getPageCache().put("repairstatus", "B");//失败
                    } else {
                        Map<String, Object> repairResult = SerializationUtils.fromJsonString(repairTask.getData(), Map.class);
                        String repairStatus = (String) repairResult.get("repairstatus");
                        this.getView().getPageCache().put("repairstatus", repairStatus);//修复状态
                    }
                    this.getView().close();
                } else {
                    //但等待修复结果最多只加载99%
                    progressEvent.setProgress(99);
                }
            } else {
                // 检查项任务没有执行结束，则一直设置进度条的百分比为60
                progressEvent.setProgress(60);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> map = new HashMap<>(2);
        // row is read as an int custom parameter supplied by the opener and returned with the task
        // id, so the parent can tell which row this repair belongs to.
        int row = (int) this.getView().getFormShowParameter().getCustomParam("row");
        //修复任务id
        map.put("repair_jobid_cache", this.getView().getPageCache().get("repair_jobid_cache"));
        map.put("row", row);
        this.getView().returnDataToParent(map);
    }

    /**
     * 是否执行完成
     */
    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        // A missing cache entry counts as not finished.
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    /**
     * 设置任务执行完成
     */
    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    /**
     * 从缓存中获取任务的信息实体
     */
    private JobFormInfo getJobFormInfo() {
        String str = this.getView().getPageCache().get(REPAIR_JOB_JSON);

        // Returns null when no job JSON was cached, which makes click skip registering the task.
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

}
