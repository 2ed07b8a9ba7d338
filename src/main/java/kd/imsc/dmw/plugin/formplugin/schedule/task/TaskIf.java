/*
 * Progress callback for TaskHandler; ifUpdate defaults to doing nothing.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import kd.bos.schedule.api.TaskInfo;

public interface TaskIf {
    default void ifUpdate(TaskInfo taskInfo) {
    }
}
