/*
 * Business exception for data migration failures, with a fixed error code on the constructors that
 * take a cause.
 */
package kd.imsc.dmw.errorcode;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 数据迁移业务异常，消息直接展示给用户
 */
public class DmwBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Used only by the constructors that take a cause.
     */
    private static final String ERROR_CODE = "DMW_BIZ_ERROR";

    /**
     * Passes only the message, so the fixed error code is not attached here.
     */
    public DmwBizException(String message) {
        super(message);
    }

    public DmwBizException(String message, Throwable cause) {
        super(cause, new ErrorCode(ERROR_CODE, message));
    }

    public DmwBizException(String message, String detail, Throwable cause) {
        // Message and detail are joined with no separator, so "Import failed: " and "timeout" give
        // "Import failed: timeout", and a null detail appends "null".
        super(cause, new ErrorCode(ERROR_CODE, message + detail));
    }
}
