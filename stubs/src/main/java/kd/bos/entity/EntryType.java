// Stand-in for the platform's entity metadata (an entry type), written for this project's callers; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Prop;

public class EntryType extends EntityType {

    public EntryType(String name, String table) {
        super(name, table);
    }

    /** Adds a simple (text) field made at run time; it is not stored. */
    public void registerSimpleProperty(DynamicProperty property) {
        Prop p = Prop.text(property.getName());
        p.setDisplayName(property.getDisplayName());
        getProperties().add(p);
    }
}
