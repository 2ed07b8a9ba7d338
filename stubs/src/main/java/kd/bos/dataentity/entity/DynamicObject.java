// Stand-in for the platform's data object, written for this project's callers; not the platform itself.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;
import standin.Orm;
import standin.Prop;

/**
 * Values by property name of a type built from metadata. A dotted path ("creator.id") goes through
 * referenced objects; "x_id" is the id of basedata property x. A basedata property takes an id (the object
 * is loaded when read) or an object. Property names match regardless of case. Reading or writing a
 * property the type does not declare throws.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** An object of no type: every property reads as null. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        if (containsProperty("id")) {
            return get("id");
        }
        return containsProperty("pkid") ? get("pkid") : null;
    }

    public Object get(String name) {
        if (type == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot < 0 || containsProperty(name)) {
            return getOwn(name);
        }
        Object head = get(name.substring(0, dot));
        if (head == null) {
            return null;
        }
        if (!(head instanceof DynamicObject)) {
            throw new IllegalArgumentException("Property " + name.substring(0, dot) + " of " + type.getName() + " is not a reference (path " + name + ")");
        }
        return ((DynamicObject) head).get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot >= 0 && !containsProperty(name)) {
            Object head = get(name.substring(0, dot));
            if (!(head instanceof DynamicObject)) {
                throw new IllegalArgumentException("Cannot set " + name + " on " + type.getName() + ": no referenced object");
            }
            ((DynamicObject) head).set(name.substring(dot + 1), value);
            return;
        }
        Prop ref = refOf(name);
        if (ref != null) {
            values.put(ref.getName(), ref.convert(value));
            return;
        }
        Prop p = prop(name);
        values.put(p.getName(), p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).longValue() : v == null || "".equals(v) ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null || "".equals(v) ? 0 : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private Object getOwn(String name) {
        Prop ref = refOf(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? (Object) 0L : v;
        }
        Prop p = prop(name);
        name = p.getName();
        Object v = values.get(name);
        if (v == null && p.isCollection()) {
            v = "entry".equals(p.kind()) ? new DynamicObjectCollection(p.itemType())
                    : new MulBasedataDynamicObjectCollection(p.itemType());
            values.put(name, v);
        } else if (v != null && "basedata".equals(p.kind()) && !(v instanceof DynamicObject)) {
            DynamicObject loaded = Orm.loadById(p.ref(), v);
            if (loaded == null) {
                loaded = new DynamicObject(Meta.type(p.ref()));
                loaded.set("id", v);
            }
            values.put(name, loaded);
            v = loaded;
        }
        return v == null ? p.defaultValue() : v;
    }

    private Prop prop(String name) {
        Prop p = (Prop) type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    /** The basedata property whose id "name" (x_id) stands for, or null. */
    private Prop refOf(String name) {
        if (!name.endsWith("_id") || containsProperty(name)) {
            return null;
        }
        Prop p = (Prop) type.getProperty(name.substring(0, name.length() - 3));
        return p != null && "basedata".equals(p.kind()) ? p : null;
    }
}
