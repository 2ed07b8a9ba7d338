// Stand-in for the platform's background-task panel of the client, written for this project's callers; not the platform itself.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * The tasks the user sent to the background panel, with the view and job form they came from.
 */
public class TaskClientProxy {

    private static final Map<String, Object[]> TASKS = new ConcurrentHashMap<>();

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Object[] {view, jobFormInfo, null});
    }

    /** The stopped task leaves the panel. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        Object[] task = taskId == null ? null : TASKS.get(taskId);
        if (task != null) {
            task[2] = pageId;
        }
    }

    /**
     * Stand-in hook for the host: the user clicks the task in the background panel of mainView. The job
     * form's click class runs; a click that sets clearTask removes the task from the panel. Its parent view is the
     * page that opened the progress page the task was sent from, while that page is open.
     */
    public static void click(String taskId, IFormView mainView) {
        Object[] task = TASKS.get(taskId);
        JobFormInfo jobFormInfo = (JobFormInfo) task[1];
        AbstractTaskClick click = TypesContainer.createInstance(jobFormInfo.getClickClassName());
        click.taskId = taskId;
        click.jobFormInfo = jobFormInfo;
        click.mainView = mainView;
        IFormView start = ((IFormView) task[0]).getParentView();
        click.parentView = start == null || ((FormView) start).isClosed() ? null : start;
        click.progressPageId = (String) task[2];
        ClickEventArgs args = new ClickEventArgs();
        click.click(args);
        if (args.isClearTask()) {
            TASKS.remove(taskId);
        }
    }
}
