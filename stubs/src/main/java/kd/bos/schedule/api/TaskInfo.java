// Stand-in for the platform's background task record as read by callers, written for this project's callers; not the platform itself.
package kd.bos.schedule.api;

import com.alibaba.fastjson.JSON;

import standin.Tasks;

/**
 * A snapshot of the task when it was queried; getData() is the custom data as JSON.
 */
public class TaskInfo {

    private final String id;
    private final String status;
    private final int progress;
    private final String desc;
    private final String data;
    private final String failureReason;
    private final long dispachTime;

    public TaskInfo(String id, Tasks.Task task) {
        this.id = id;
        this.status = task.status;
        this.progress = task.progress;
        this.desc = task.desc;
        synchronized (task.data) {
            this.data = task.data.isEmpty() ? null : JSON.toJSONString(task.data);
        }
        this.failureReason = task.failureReason;
        this.dispachTime = task.dispatchTime;
    }

    public String getId() {
        return id;
    }

    /** SCHEDULED, RUNNING, COMPLETED, FAILED or TERMINATED. */
    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getDesc() {
        return desc;
    }

    public String getData() {
        return data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "TERMINATED".equals(status);
    }

    public boolean isFailure() {
        return "FAILED".equals(status);
    }
}
