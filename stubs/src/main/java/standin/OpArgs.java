// Stand-in internal: what the operation's transaction events hand their plug-ins; not the platform itself.
package standin;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OpArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    protected OpArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
