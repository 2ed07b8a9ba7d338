// Stand-in for the platform's entity metadata (the main type of an entity), written for this project's callers; not the platform itself.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.FormService;
import standin.Meta;
import standin.Prop;

public class MainEntityType extends EntityType implements Cloneable {

    public MainEntityType(String name, String table) {
        super(name, table);
    }

    /** A copy whose entries are copies too (a form adds run-time fields to its own copy). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return Meta.copy(this);
    }

    /** The entity's name in its metadata ("name"), else its key. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String name = Meta.json(getName()).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getName() : name);
    }

    /** The app the entity belongs to. */
    public String getAppId() {
        return new FormService().getAppId(getName());
    }

    /** The field of the entity's main organisation (metadata "mainOrg"), or null. */
    public String getMainOrg() {
        return standin.Meta.json(getName()).getString("mainOrg");
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The fields of the header and of every entry, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(16);
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!"entry".equals(((Prop) p).kind())) {
                    all.putIfAbsent(p.getName(), p);
                }
            }
        }
        return all;
    }

    /** The main entity and every entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>(8);
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    /** A field of the header or of any entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null && !"entry".equals(((Prop) p).kind())) {
                return p;
            }
        }
        return null;
    }

    private static void collect(DynamicObjectType t, Map<String, EntityType> all) {
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if ("entry".equals(prop.kind())) {
                all.put(prop.getName(), (EntityType) prop.itemType());
                collect(prop.itemType(), all);
            }
        }
    }
}
