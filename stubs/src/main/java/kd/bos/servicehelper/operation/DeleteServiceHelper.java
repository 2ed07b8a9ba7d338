// Stand-in for the platform's delete service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class DeleteServiceHelper {

    /** Deletes the entity's objects that pass the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Orm.load(entity, filters)) {
            ids.add(o.getPkValue());
        }
        return Orm.delete(entity, ids);
    }

    /** Deletes the objects of the type with these ids. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.delete(type.getName(), Arrays.asList(pks));
    }
}
