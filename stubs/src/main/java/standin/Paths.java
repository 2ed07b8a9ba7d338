// Stand-in internal: resolves dotted property paths on data objects and evaluates filter conditions in memory; not the platform itself.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * A path through an entry or multi-basedata field gives one value per row ("any row" for filters), unless
 * that collection is bound to one row (query rows); an empty collection gives one null.
 */
public final class Paths {

    private Paths() {
    }

    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>(4);
        walk(o, path.trim().split("\\."), 0, "", bound, out);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
        if (cur == null || i == segs.length) {
            out.add(cur instanceof DynamicObject ? pk((DynamicObject) cur) : cur);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String name = segs[i];
        String key = prefix.isEmpty() ? name : prefix + "." + name;
        Prop p = prop(d.getDynamicObjectType(), name);
        if (p != null && p.isCollection()) {
            if (bound.containsKey(key)) {
                walk(bound.get(key), segs, i + 1, key, bound, out);
                return;
            }
            DynamicObjectCollection rows = d.getDynamicObjectCollection(name);
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, segs, i + 1, key, bound, out);
            }
        } else if (p != null && "basedata".equals(p.kind) && (i + 1 == segs.length || i + 2 == segs.length && "id".equals(segs[i + 1]))) {
            Object id = d.get(name + "_id");
            out.add(Long.valueOf(0L).equals(id) ? null : id);
        } else {
            walk(d.get(name), segs, i + 1, key, bound, out);
        }
    }

    /** A row at the end of a path stands for its id (the referenced id for a multi-basedata row). */
    private static Object pk(DynamicObject d) {
        return prop(d.getDynamicObjectType(), "fbasedataid") != null ? d.get("fbasedataid_id") : d.getPkValue();
    }

    static Prop prop(DynamicObjectType t, String name) {
        return (Prop) t.getProperty(name);
    }

    /** The property a path ends on, checked against the metadata; throws for an undeclared one. */
    static Prop propOf(DynamicObjectType t, String path) {
        String[] segs = path.trim().split("\\.");
        Prop p = null;
        for (int i = 0; i < segs.length; i++) {
            p = prop(t, segs[i]);
            if (p == null && segs[i].endsWith("_id") && prop(t, segs[i].substring(0, segs[i].length() - 3)) != null) {
                return new Prop(segs[i], "long", null, null, null);
            }
            if (p == null) {
                throw new IllegalArgumentException("Entity " + t.getName() + " has no property " + segs[i] + " (path " + path + ")");
            }
            if (i + 1 < segs.length) {
                if (p.isCollection()) {
                    t = p.itemType;
                } else if ("basedata".equals(p.kind)) {
                    t = Meta.type(p.ref);
                } else {
                    throw new IllegalArgumentException("Property " + segs[i] + " of " + t.getName() + " has no sub-properties (path " + path + ")");
                }
            }
        }
        return p;
    }

    /** The entry and multi-basedata prefixes along a path, e.g. "entry", "entry.subentry". */
    static List<String> collections(MainEntityType t, String path) {
        List<String> out = new ArrayList<>(2);
        String[] segs = path.trim().split("\\.");
        DynamicObjectType cur = t;
        String prefix = "";
        for (int i = 0; i < segs.length - 1 && cur != null; i++) {
            Prop p = prop(cur, segs[i]);
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            if (p != null && p.isCollection()) {
                out.add(prefix);
                cur = p.itemType;
            } else {
                cur = p != null && "basedata".equals(p.kind) ? null : cur;
            }
        }
        Prop last = cur == null ? null : prop(cur, segs[segs.length - 1]);
        if (last != null && last.isCollection()) {
            out.add(prefix.isEmpty() ? segs[segs.length - 1] : prefix + "." + segs[segs.length - 1]);
        }
        return out;
    }

    /** One filter condition: property (or a literal such as "1"), compare operator, value. */
    public static boolean match(String property, String cp, Object value, DynamicObject row, Map<String, DynamicObject> bound) {
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<Object> lefts = literal(property) ? Collections.singletonList(parse(property)) : values(row, property, bound);
        for (Object left : lefts) {
            if (test(norm(left), op, value)) {
                return true;
            }
        }
        return false;
    }

    static boolean literal(String s) {
        return s.matches("\\s*(-?\\d+(\\.\\d+)?|'.*')\\s*");
    }

    /** A literal ('text' or a number) as its value; anything else as the text itself. */
    public static Object parse(String s) {
        s = s.trim();
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        return literal(s) ? new BigDecimal(s) : s;
    }

    private static boolean test(Object left, String op, Object value) {
        switch (op) {
            case "=":
                return eq(left, value);
            case "!=":
            case "<>":
                return left != null && !eq(left, value);
            case ">":
                return left != null && value != null && cmp(left, value) > 0;
            case ">=":
                return left != null && value != null && cmp(left, value) >= 0;
            case "<":
                return left != null && value != null && cmp(left, value) < 0;
            case "<=":
                return left != null && value != null && cmp(left, value) <= 0;
            case "in":
                return left != null && items(value).stream().anyMatch(v -> eq(left, v));
            case "not in":
                return left != null && items(value).stream().noneMatch(v -> eq(left, v));
            case "like":
                return left != null && like(left, value);
            case "not like":
                return left != null && !like(left, value);
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + op);
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return pk((DynamicObject) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static boolean eq(Object left, Object value) {
        Object right = norm(value);
        if (right == null) {
            return left == null;
        }
        if (left == null) {
            return false;
        }
        BigDecimal l = decimal(left);
        BigDecimal r = decimal(right);
        if (l != null && r != null) {
            return l.compareTo(r) == 0;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).getTime() == ((Date) right).getTime();
        }
        return left.toString().equals(right.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object left, Object value) {
        Object right = norm(value);
        BigDecimal l = decimal(left);
        BigDecimal r = decimal(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static boolean like(Object left, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    private static List<Object> items(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }
}
