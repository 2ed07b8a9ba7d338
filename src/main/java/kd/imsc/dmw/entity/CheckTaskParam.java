/*
 * Mutable parameters for a check item task: batch, database link id, project id and task id.
 */
package kd.imsc.dmw.entity;

/**
 * 检查项任务参数
 */
public class CheckTaskParam {

    private String batch;

    /**
     * Boxed, so it can be null, unlike projectId, which defaults to 0.
     */
    private Long dbLinkId;

    private long projectId;

    /**
     * Kept as a String, unlike projectId.
     */
    private String taskId;

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
