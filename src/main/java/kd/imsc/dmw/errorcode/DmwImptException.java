/*
 * Checked exception for import errors that keeps an integer error code beside the message and
 * optional cause, read back through getCode.
 */
package kd.imsc.dmw.errorcode;

/**
 * 引入异常，带错误码
 */
public class DmwImptException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public DmwImptException(String message, int code) {
        super(message);
        this.code = code;
    }

    public DmwImptException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
