package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.DataCollectImportTask;

/**
 * 数据提报导入进度：以导入开始界面传入的参数在后台执行数据收集导入任务，轮询其进度，结束后关闭并回到收集明细
 */
public class ImportingForm extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS_BAR = "progressbarap";

    private static final String TASK_ID = "taskid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String jobName = String.format(ResManager.loadKDString("数据提报导入 - %s", "ImportingForm_0", "imsc-dmw-platform"),
                (Object) this.getView().getFormShowParameter().getCustomParam("listName"));
        String taskId = ScheduleServiceHelper.dispatch(ScheduleHelper.getJobInfo(jobName, DataCollectImportTask.class.getName(),
                this.getView().getFormShowParameter().getServiceAppId(), new HashMap<>(this.getView().getFormShowParameter().getCustomParams())));
        this.getPageCache().put(TASK_ID, taskId);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get(TASK_ID));
        e.setProgress(taskInfo.getProgress());
        if (taskInfo.isTaskEnd()) {
            ProgressBar progressBar = this.getControl(PROGRESS_BAR);
            progressBar.stop();
            this.getView().close();
        }
    }
}
