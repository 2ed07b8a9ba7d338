// Stand-in for the platform's metadata service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * A bill's type is a kd.bos.entity.BillEntityType, a base data's a kd.bos.entity.BasedataEntityType.
 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
