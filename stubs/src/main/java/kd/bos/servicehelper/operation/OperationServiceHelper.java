// Stand-in for the platform's operation service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Ops;

/**
 * Runs an operation the entity's metadata declares through the stand-in's operation pipeline
 * (standin.Ops): its plug-ins and validators, then the built-in work of its type.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Ops.run(operationKey, entity, dataEntities, option);
    }
}
