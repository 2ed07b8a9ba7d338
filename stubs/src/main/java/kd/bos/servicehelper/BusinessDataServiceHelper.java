// Stand-in for the platform's business data service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Orm;

/**
 * Loads whole objects (header, entries, multi-basedata) from the entity's tables; the selected properties
 * are checked against the metadata (a "FromCache" load with an order, like the platform's cache, takes the
 * select list as a hint only). The "FromCache" variants read the database too.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        Orm.checkSelectors(entity, selectProperties);
        return Orm.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return loadFromCache(entity, selectProperties, filters, orderBy).values().toArray(new DynamicObject[0]);
    }

    /** The objects with these ids that exist, in the order of the ids. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        Orm.checkSelectors(entity, selectProperties);
        return Orm.loadById(entity, pk);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        Orm.checkSelectors(entity, selectProperties);
        return Orm.loadById(entity, pk);
    }

    /** The objects that pass the filters, by id in load order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(Orm.load(entity, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return byId(Arrays.asList(load(entity, selectProperties, filters)));
    }

    /** By id, in the order of orderBy ("field" or "field desc", comma separated). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> all = byId(Orm.load(entity, filters));
        Map<Object, DynamicObject> sorted = new LinkedHashMap<>(all.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters, orderBy, -1)) {
            sorted.put(row.get("id"), all.get(row.get("id")));
        }
        return sorted;
    }

    /** The objects with these ids that exist, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>(pks.length * 2);
        for (Object pk : pks) {
            DynamicObject o = Orm.loadById(entity, pk);
            if (o != null) {
                found.put(o.getPkValue(), o);
            }
        }
        return found;
    }

    /** The stand-in's objects load what they reference when it is read, so there is nothing to load ahead. */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
    }

    private static Map<Object, DynamicObject> byId(Iterable<DynamicObject> objects) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>(16);
        for (DynamicObject o : objects) {
            found.put(o.getPkValue(), o);
        }
        return found;
    }
}
