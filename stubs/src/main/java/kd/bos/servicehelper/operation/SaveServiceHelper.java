// Stand-in for the platform's save service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import standin.Ops;
import standin.Orm;

public class SaveServiceHelper {

    /** Stores the objects (inserted or updated by id) in one transaction; new ones get ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objects, 0, objects.length);
        return save(objects);
    }

    /** Stores changed objects (by id) without running an operation. */
    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[] {dataEntity});
    }

    /** The entity's save operation, with its plug-ins and validators (standin.Ops). */
    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Ops.run("save", entity, dataEntities, option);
    }
}
