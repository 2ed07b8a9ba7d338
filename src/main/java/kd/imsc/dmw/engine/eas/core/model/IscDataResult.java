/*
 * Mutable holder for an integration call outcome: a success flag, an error message and an untyped
 * result object.
 */
package kd.imsc.dmw.engine.eas.core.model;

/**
 * 集成云调用结果
 */
public class IscDataResult {

    private boolean success;

    private String errorMessage;

    /**
     * Untyped, so callers must cast to whatever the call returned.
     */
    private Object result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
