// Stand-in for the platform's arguments after an operation's transaction, written for this project's callers; not the platform itself.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import standin.OpArgs;

public class AfterOperationArgs extends OpArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
