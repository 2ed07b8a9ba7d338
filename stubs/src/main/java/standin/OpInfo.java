// Stand-in internal: one error or validation message of an operation result; not the platform itself.
package standin;

import kd.bos.entity.operate.result.IOperateInfo;

public final class OpInfo implements IOperateInfo {

    private final String message;

    public OpInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
