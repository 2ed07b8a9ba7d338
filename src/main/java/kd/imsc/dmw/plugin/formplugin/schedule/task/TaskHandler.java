/*
 * Polls a scheduled task until it ends, passing progress changes to a TaskIf callback and turning
 * failures, stalls and repeated interrupts into DmwBizException. A handler is built from a
 * TaskInfo or from a task id queried through ScheduleServiceHelper, and can name itself after its
 * caller. wait2End then re-queries the task on each pass and keeps the latest snapshot in
 * taskInfo, so each poll's progress is compared with the last progress stored. The stall timer
 * restarts whenever progress changes, so the timeout limits time without progress, not total run
 * time.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.ScheduleHelper;

public class TaskHandler {
    private static final Log logger = LogFactory.getLog(TaskHandler.class);
    /**
     * Stall limit in milliseconds: 5 × 60 × 1000 = 300000, which is five minutes without progress.
     */
    private static final long DEFAULT_TIMEOUT = 5 * 60 * 1000;

    private static final Integer INDEX_ONE = 1;
    private static final Integer INDEX_THREE = 3;

    private String taskName; // 发起调度的任务名
    private String taskId;
    private TaskInfo taskInfo;
    private TaskIf taskIf;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskHandler(String taskName, TaskInfo taskInfo, TaskIf taskIf) {
        this.taskName = taskName;
        // taskInfo must be non-null, since its id is read at once.
        this.taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.taskIf = taskIf;
    }

    public TaskHandler(String taskName, String taskId, TaskIf taskIf) {
        this(taskName, ScheduleServiceHelper.queryTask(taskId), taskIf);
        // The id passed in replaces whatever id the queried TaskInfo reports.
        this.taskId = taskId;
    }

    public TaskHandler(String taskId, TaskIf taskIf) {
        this(getDefaultName(taskId), taskId, taskIf);
    }

    /**
     * Builds a label "callerClass.callerMethod.taskId" from the stack. In the usual layout index 1
     * is this method, index 2 the constructor that called it, and index 3 that constructor's
     * caller. If the stack is too short or index 1 is not in TaskHandler, it falls back to
     * "taskId:" plus the id, e.g. "taskId:42".
     */
    private static String getDefaultName(String taskId) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length > 4) {
            StackTraceElement currentMethod = elements[INDEX_ONE];
            if (TaskHandler.class.getName().equals(currentMethod.getClassName())) {
                return elements[INDEX_THREE].getClassName() + "." + elements[INDEX_THREE].getMethodName() + "." + taskId;
            }
        }
        return "taskId:" + taskId;
    }

    public void wait2End() {
        wait2End(true, DEFAULT_TIMEOUT);
    }

    public void wait2End(boolean progressCtrl) {
        wait2End(progressCtrl, DEFAULT_TIMEOUT);
    }

    /**
     * Never returns null: with no callback set it returns a fresh no-op TaskIf, which is not
     * stored, so ifUpdate can be called unconditionally.
     */
    public TaskIf getTaskIf() {
        return taskIf != null ? taskIf : new TaskIf() {
        };
    }

    public void setTaskIf(TaskIf taskIf) {
        this.taskIf = taskIf;
    }

    /**
     * Blocks until the task ends. A successful end stores the final snapshot, notifies the
     * callback once more and returns; a failed end throws with the failure reason.
     */
    public void wait2End(boolean progressCtrl, long timeout) {
        int sleepMillis = 500;
        long startTime = System.currentTimeMillis();
        byte interruptedCount = 0;
        while (true) {
            TaskInfo next = ScheduleServiceHelper.queryTask(this.getTaskId());
            if (next.isTaskEnd()) {
                if (next.isFailure()) {
                    logger.info(this.getTaskName() + "调度任务执行失败：" + next.getFailureReason());
                    throw new DmwBizException(String.format(ResManager.loadKDString("任务[%1$s]执行失败：%2$s", "TaskHandler_0", "imsc-dmw-platform"), this.getTaskName(), next.getFailureReason()));
                }
                this.setTaskInfo(next);
                this.getTaskIf().ifUpdate(this.getTaskInfo());
                logger.info(this.getTaskName() + "调度任务结束");
                return;
            }
            // Progress has not changed since the last stored snapshot. The stall check runs only
            // when progressCtrl is true.
            if (next.getProgress() == getTaskInfo().getProgress()) {
                if (progressCtrl && System.currentTimeMillis() - startTime > timeout) {
                    // A task still SCHEDULED after the timeout never started, so a separate
                    // message points at the scheduling service.
                    if ("SCHEDULED".equals(next.getStatus())) {
                        throw new DmwBizException(String.format(ResManager.loadKDString("%s任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转", "TaskHandler_1", "imsc-dmw-platform"), this.getTaskName()));
                    }
                    throw new DmwBizException(String.format(ResManager.loadKDString("%1$s任务进度已长时间无进展，目前进度: %2$d, 目前状态：%3$s", "TaskHandler_2", "imsc-dmw-platform"), this.getTaskName(), next.getProgress(), next.getStatus()));
                }
            } else {
                // Progress moved, so the stall timer restarts and the callback receives the new
                // snapshot.
                startTime = System.currentTimeMillis();
                this.setTaskInfo(next);
                this.getTaskIf().ifUpdate(this.getTaskInfo());
            }

            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // The value before the increment is tested, so interrupts one to four are
                // tolerated and the fifth (i = 4 > 3) aborts.
                byte i = interruptedCount;
                interruptedCount = (byte) (interruptedCount + 1);
                if (i > INDEX_THREE) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s", "TaskHandler_3", "imsc-dmw-platform");
                    throw new DmwBizException(String.format(message, this.getTaskName(), e.getMessage()), e);
                }
            }
            // The poll interval starts at 500 ms and is recomputed after every poll by
            // ScheduleHelper from the current value and 5000.
            sleepMillis = ScheduleHelper.getDynamicSleepSecond(sleepMillis, 5000);
        }
    }
}
