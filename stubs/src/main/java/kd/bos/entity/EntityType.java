// Stand-in for the platform's entity metadata (an entity or entry type), written for this project's callers; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String table) {
        super(name, table);
    }
}
