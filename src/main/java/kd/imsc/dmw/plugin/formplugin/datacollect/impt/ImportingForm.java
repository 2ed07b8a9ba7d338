/*
 * Runs the data collection import as a scheduled background task and shows its progress. On first
 * open it builds a job from all the page's custom parameters, dispatches it and caches the task id
 * and job info; the progress bar then polls the task until it ends and closes the page. Closing
 * early hands the running task to the background task list, from which the page can be reopened
 * with the task id passed in.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.DataCollectImportTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.DataCollectImportTaskClick;

/**
 * 数据提报导入进度：以导入开始界面传入的参数在后台执行数据收集导入任务，轮询其进度，结束后关闭并回到收集明细；
 * 未结束时关闭则转入后台，由后台任务点击重新打开
 */
public class ImportingForm extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS_BAR = "progressbarap";

    private static final String TASK_ID = "import_taskid";

    /**
     * Cached only when this page dispatched the task; a reopened page has none, so it does not
     * register the task again on close.
     */
    private static final String JOB_FORM_INFO = "import_jobforminfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String taskId = this.getView().getFormShowParameter().getCustomParam(TASK_ID);
        // 后台任务点击重新打开时，继续跟踪原任务
        if (taskId == null) {
            String jobName = String.format(ResManager.loadKDString("数据提报导入 - %s", "ImportingForm_0", "imsc-dmw-platform"),
                    (Object) this.getView().getFormShowParameter().getCustomParam("listName"));
            // The job gets a copy of every custom parameter of this page, and its name shows
            // listName.
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(jobName, DataCollectImportTask.class.getName(),
                    DataCollectImportTaskClick.class.getName(), this.getView(), new HashMap<>(this.getView().getFormShowParameter().getCustomParams()));
            taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            this.getPageCache().put(JOB_FORM_INFO, SerializationUtils.toJsonString(jobFormInfo));
        }
        // Stored before the bar starts because every progress tick reads the task id from the
        // cache.
        this.getPageCache().put(TASK_ID, taskId);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get(TASK_ID));
        e.setProgress(taskInfo.getProgress());
        // Closing here also runs beforeClosed, which finds the task ended and adds nothing to the
        // background list.
        if (taskInfo.isTaskEnd()) {
            ProgressBar progressBar = this.getControl(PROGRESS_BAR);
            progressBar.stop();
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get(TASK_ID));
        String jobFormInfo = this.getPageCache().get(JOB_FORM_INFO);
        if (jobFormInfo != null && !taskInfo.isTaskEnd()) {
            TaskClientProxy.addTask(this.getView(), SerializationUtils.fromJsonString(jobFormInfo, JobFormInfo.class), taskInfo);
        }
    }
}
