// Stand-in for the platform's query service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Orm;

/**
 * Flat rows keyed by the selectors as given ("id, creator.name, entry.field"); an entry selector gives one
 * row per entry row, and filters on that entry are tested on that row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Orm.query(entity, selectFields, filters);
    }
}
