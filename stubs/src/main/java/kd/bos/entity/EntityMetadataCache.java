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

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
