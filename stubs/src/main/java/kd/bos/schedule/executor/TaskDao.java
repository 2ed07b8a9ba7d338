// Stand-in for the platform's task records, written for this project's callers; not the platform itself.
package kd.bos.schedule.executor;

import java.util.Map;

import standin.Tasks;

/**
 * Progress, description and custom data of a task, kept by task id (standin.Tasks).
 */
public class TaskDao {

    public void updateProgress(String taskId, int progress) {
        Tasks.of(taskId).progress = progress;
    }

    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        Tasks.Task task = Tasks.of(taskId);
        task.progress = progress;
        task.desc = desc;
        updateCustomData(taskId, customData);
    }

    public void updateCustomData(String taskId, Map<String, Object> customData) {
        if (customData != null) {
            Tasks.of(taskId).data.putAll(customData);
        }
    }
}
