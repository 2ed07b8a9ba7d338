/*
 * Base for typed results carrying a success flag, an error code, an error description and a
 * payload.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 操作结果：是否成功、错误码、错误描述与数据
 */
public abstract class AbstractResult<T> {

    private boolean success;

    private int errorCode;

    private String errorDesc;

    private T data;

    protected AbstractResult(boolean success) {
        this.success = success;
    }

    protected AbstractResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    /**
     * An error code always means failure; success is forced to false.
     */
    protected AbstractResult(int errorCode, String errorDesc) {
        this.success = false;
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    @Override
    public String toString() {
        // Prints all four fields, for example {success=false, errorCode=1001, errorDesc=bad,
        // data=null}.
        return "{success=" + success + ", errorCode=" + errorCode + ", errorDesc=" + errorDesc + ", data=" + data + "}";
    }
}
