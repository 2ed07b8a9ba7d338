// Stand-in for the platform's query entity type, written for this project's callers; not the platform itself.
package kd.bos.entity;

/**
 * A query over another entity (the stand-in's metadata declares none).
 */
public class QueryEntityType extends MainEntityType {

    private final String entityName;

    public QueryEntityType(String name, String table, String entityName) {
        super(name, table);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
