// Stand-in for the platform's business data service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Orm;

/**
 * Loads whole objects (header, entries, multi-basedata) from the entity's tables; the selected properties
 * are checked against the metadata. The "FromCache" variants read the database too.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        Orm.checkSelectors(entity, selectProperties);
        List<DynamicObject> found = Orm.load(entity, filters);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }
}
