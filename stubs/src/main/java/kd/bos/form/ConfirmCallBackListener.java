// Stand-in for the platform's confirm callback, written for this project's callers; not the platform itself.
package kd.bos.form;

/**
 * Names the callback id and who gets the answer: a plug-in, or (when none is given or a control is) the
 * form's plug-ins.
 */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object target;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object target) {
        this.callBackId = callBackId;
        this.target = target;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getTarget() {
        return target;
    }
}
