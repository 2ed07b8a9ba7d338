// Stand-in for the platform's save service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class SaveServiceHelper {

    /** Stores the objects (inserted or updated by id) in one transaction; new ones get ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }
}
