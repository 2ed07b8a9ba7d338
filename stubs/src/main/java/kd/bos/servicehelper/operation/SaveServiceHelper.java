// Stand-in for the platform's save service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Orm;

public class SaveServiceHelper {

    /** Stores the objects (inserted or updated by id) in one transaction; new ones get ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    /** Runs the entity's save operation (OperationServiceHelper.executeOperate). */
    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, dataEntities, option);
    }
}
