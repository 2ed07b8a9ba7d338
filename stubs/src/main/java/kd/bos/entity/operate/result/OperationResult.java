// Stand-in for the platform's operation result, written for this project's callers; not the platform itself.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message = "";
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** Takes on the other result's failure and messages. */
    public void mergeOperateResult(OperationResult other) {
        if (!other.isSuccess()) {
            success = false;
        }
        errors.addAll(other.getAllErrorOrValidateInfo());
    }

    /** The errors and validation messages, in the order they arose. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
