// Stand-in for the platform's metadata cache, written for this project's callers; not the platform itself.
package kd.bos.entity;

import standin.Meta;

/**
 * Entity types are built from metadata/<id>.json on the classpath.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entity) {
        return Meta.type(entity);
    }

    public static DataEntityOperations getDataEntityOperations(String entity) {
        return new DataEntityOperations(entity);
    }

    /** The operation's declaration in the entity's metadata ("operations"), or null. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entity, String operationKey) {
        return standin.Ops.declared(entity, operationKey);
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
