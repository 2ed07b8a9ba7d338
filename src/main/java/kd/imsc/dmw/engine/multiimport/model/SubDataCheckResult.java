/*
 * Pass or fail outcome of a sub data package check, with a message on failure.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 子数据包检查结果
 */
public class SubDataCheckResult {

    private boolean success;

    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 检查不通过
     */
    public void setFail(String errorMsg) {
        // Clears success and stores the message in one call.
        this.success = false;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
