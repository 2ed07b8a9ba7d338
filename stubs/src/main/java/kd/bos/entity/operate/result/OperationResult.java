// Stand-in for the platform's operation result, written for this project's callers; not the platform itself.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message = "";
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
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

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** The messages of the operation's validators. */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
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
