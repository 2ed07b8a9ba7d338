// Stand-in for the platform's base of a background task's click handler, written for this project's callers; not the platform itself.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * TaskClientProxy.click hands the handler its task, job form and views before calling click.
 */
public abstract class AbstractTaskClick {

    String taskId;
    JobFormInfo jobFormInfo;
    IFormView mainView;
    IFormView parentView;
    String progressPageId;

    public void click(ClickEventArgs e) {
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The page that started the task (TaskClientProxy.click); null once that page is closed. */
    public IFormView getParentView() {
        return parentView;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** Whether a progress form opened by an earlier click is still open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && mainView != null && mainView.getViewNoPlugin(progressPageId) != null;
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
        this.progressPageId = pageId;
    }
}
