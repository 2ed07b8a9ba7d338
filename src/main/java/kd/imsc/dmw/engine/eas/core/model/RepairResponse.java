/*
 * Mutable holder for a repair run: status code, success and failure counts, and a detail text.
 */
package kd.imsc.dmw.engine.eas.core.model;

/**
 * 修复插件的执行结果：状态 A 修复成功，B 修复失败
 */
public class RepairResponse {

    /**
     * The field keeps its spelling, and the getter and setter follow it, so serialized output uses
     * "stauts".
     */
    private String stauts;

    private long successCount;

    private long failCount;

    private String detail;

    public String getStauts() {
        return stauts;
    }

    public void setStauts(String stauts) {
        this.stauts = stauts;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
