// Stand-in internal: one error or validation message of an operation result; not the platform itself.
package standin;

import kd.bos.entity.operate.result.IOperateInfo;

public final class OpInfo implements IOperateInfo {

    private final String message;
    private final Object pkValue;
    private final boolean warning;

    public OpInfo(String message) {
        this(message, null, false);
    }

    public OpInfo(String message, Object pkValue, boolean warning) {
        this.message = message;
        this.pkValue = pkValue;
        this.warning = warning;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    /** A warning is shown but does not stop the operation. */
    public boolean isWarning() {
        return warning;
    }
}
