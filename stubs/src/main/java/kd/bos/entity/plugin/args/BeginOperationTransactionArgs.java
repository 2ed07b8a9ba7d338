// Stand-in for the platform's arguments at the start of an operation's transaction, written for this project's callers; not the platform itself.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import standin.OpArgs;

public class BeginOperationTransactionArgs extends OpArgs {

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
