/*
 * Groups the per-entry results of one multi-entity import task under its task id. The list starts
 * empty and mutable, so detail results can be appended one at a time with addDetailResult.
 */
package kd.imsc.dmw.engine.multiimport.result;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 多实体导入任务执行结果
 */
public class MultiImpTaskExecResult {

    /**
     * 任务ID
     */
    private long taskId;
    /**
     * 分录结果
     */
    private List<MultiImpTaskDetailExecResult> detailResults = new ArrayList<>();

    public MultiImpTaskExecResult() {

    }

    public MultiImpTaskExecResult(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public List<MultiImpTaskDetailExecResult> getDetailResults() {
        return detailResults;
    }

    /**
     * Adds through the getter, so the item goes into whatever list setDetailResults last
     * installed; that list must be non-null and modifiable. Returns this so that calls can be
     * chained.
     */
    public MultiImpTaskExecResult addDetailResult(MultiImpTaskDetailExecResult detailResult) {
        getDetailResults().add(detailResult);
        return this;
    }

    public void setDetailResults(List<MultiImpTaskDetailExecResult> detailResults) {
        this.detailResults = detailResults;
    }
}
