// Stand-in internal: a property of a data entity type with its storage kind, column and reference; not the platform itself.
package standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Kinds: text, multilang, long, int, decimal, boolean, date, basedata, mulbasedata, entry.
 */
public final class Prop extends DynamicProperty {

    final String kind;
    final String column;
    final String ref;
    final DynamicObjectType itemType;

    Prop(String name, String kind, String column, String ref, DynamicObjectType itemType) {
        super(name);
        this.kind = kind;
        this.column = column;
        this.ref = ref;
        this.itemType = itemType;
    }

    /** A text property made at run time (a form's dynamic field). */
    public static Prop text(String name) {
        return new Prop(name, "text", null, null, null);
    }

    public String kind() {
        return kind;
    }

    public String ref() {
        return ref;
    }

    public DynamicObjectType itemType() {
        return itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    /** The value an unset property reads as. */
    public Object defaultValue() {
        switch (kind) {
            case "text":
            case "multilang":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value set by a caller or read from a column to this property's kind. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "text":
            case "multilang":
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
            case "long":
                return v instanceof Number ? (Object) ((Number) v).longValue() : (Object) Long.parseLong(number(v));
            case "int":
                return v instanceof Number ? (Object) ((Number) v).intValue() : (Object) Integer.parseInt(number(v));
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(number(v));
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "date":
                if (v instanceof Timestamp || v instanceof java.sql.Date) {
                    return new Date(((Date) v).getTime());
                }
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                break;
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                if (v instanceof Number) {
                    long id = ((Number) v).longValue();
                    return id == 0L ? null : (Object) id;
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if (s.isEmpty() || "0".equals(s)) {
                        return null;
                    }
                    return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s;
                }
                break;
            default:
                if (v instanceof DynamicObjectCollection) {
                    return v;
                }
        }
        throw new IllegalArgumentException("Property " + getName() + " (" + kind + ") cannot take a " + v.getClass().getName());
    }

    private static String number(Object v) {
        String s = v.toString().trim();
        return s.isEmpty() ? "0" : s;
    }
}
