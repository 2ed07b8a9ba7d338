// Stand-in for the platform's business data service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Orm;

/**
 * Loads whole objects (header, entries, multi-basedata) from the entity's tables; the selected properties
 * of load are checked against the metadata (the "FromCache" loads, like the platform's cache, take the
 * select list as a hint only). The "FromCache" variants read the database too.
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

    /** The objects with these ids that exist, in the order of the ids. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        Orm.checkSelectors(entity, selectProperties);
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** By primary key, for the ids that exist. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Orm.loadById(entity, pk);
            if (o != null) {
                out.put(o.getPkValue(), o);
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, selectProperties, filters, null);
    }

    /** By primary key, in the order given ("field", "field desc", comma separated). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Orm.load(entity, filters);
        QueryServiceHelper.sort(found, orderBy);
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : found) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
