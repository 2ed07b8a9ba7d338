// Stand-in for the platform's task helper, written for this project's callers; not the platform itself.
package kd.bos.schedule.executor;

import standin.Tasks;

public class TaskHelper {

    /** Whether a stop was requested for the task. */
    public static boolean isStop(String taskId) {
        return Tasks.exists(taskId) && Tasks.of(taskId).stop;
    }
}
