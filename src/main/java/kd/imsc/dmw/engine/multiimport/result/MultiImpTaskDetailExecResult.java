/*
 * Holds the outcome of importing one entry (分录) of a multi-entity import task: the entry's entity
 * number, its total and failed row counts, its status, a log id and a failure reason. The
 * two-argument constructor records only the entry and its status, so the counts stay 0 and the log
 * id stays null. The five-argument constructor also fills the counts and the log id. The failure
 * reason is set only through its setter. Instances are collected per task by
 * MultiImpTaskExecResult.
 */
package kd.imsc.dmw.engine.multiimport.result;

import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;

/**
 * @description 多实体导入任务分录执行结果
 */
public class MultiImpTaskDetailExecResult {

    /**
     * 分录标识
     */
    private String entityNumber;
    /**
     * 总数量
     */
    private int count;
    /**
     * 失败数量
     */
    private int failCount;
    /**
     * 状态
     */
    private MultiImpTaskEntryStatusEnum status;
    /**
     * 日志ID
     */
    private Object logId;
    /**
     * 失败原因
     */
    private String failReason;

    public MultiImpTaskDetailExecResult() {

    }

    public MultiImpTaskDetailExecResult(String entityNumber, MultiImpTaskEntryStatusEnum status) {
        this.entityNumber = entityNumber;
        this.status = status;
    }

    /**
     * The totalCount parameter is stored in the count field. No check relates failCount to
     * totalCount, so callers must keep failCount within 0..totalCount themselves.
     */
    public MultiImpTaskDetailExecResult(String entityNumber, int totalCount, int failCount,
                                        MultiImpTaskEntryStatusEnum status, Object logId) {
        this.entityNumber = entityNumber;
        this.count = totalCount;
        this.failCount = failCount;
        this.status = status;
        this.logId = logId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public MultiImpTaskEntryStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MultiImpTaskEntryStatusEnum status) {
        this.status = status;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
