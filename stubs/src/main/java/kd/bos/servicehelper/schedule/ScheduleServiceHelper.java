// Stand-in for the platform's schedule service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import standin.Jobs;
import standin.Tasks;

/**
 * A dispatched job runs when the host runs the queue, after the dispatching call has returned (standin.Jobs).
 */
public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        return Jobs.dispatch(jobInfo);
    }

    /** The task as it is now; null for a null or unknown id. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null || !Tasks.exists(taskId) ? null : new TaskInfo(taskId, Tasks.of(taskId));
    }

    /** Asks the task to stop: TaskHelper.isStop turns true; the task decides when it ends. */
    public static void stopTask(String taskId) {
        if (taskId != null && Tasks.exists(taskId)) {
            Tasks.of(taskId).stop = true;
        }
    }
}
