// Stand-in internal: stores and loads whole data objects (header, entries, sub-entries, multi-basedata) in the tables their metadata names; not the platform itself.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Filters are evaluated in memory on the loaded objects.
 */
public final class Orm {

    private Orm() {
    }

    /** Whole objects of the entity that pass every filter (null filters are skipped). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType t = table(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Db.run(c -> read(c, t, null))) {
            if (matches(filters, o, Collections.emptyMap())) {
                out.add(o);
            }
        }
        return out;
    }

    public static DynamicObject loadById(String entity, Object id) {
        MainEntityType t = table(entity);
        String text = String.valueOf(id).trim();
        if (!text.matches("-?\\d+")) {
            return null;
        }
        List<DynamicObject> found = Db.run(c -> read(c, t, Long.parseLong(text)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Throws when a selected property ("a, b.c, entry.d") is not declared by the metadata. */
    public static void checkSelectors(String entity, String selectors) {
        selectors(table(entity), selectors);
    }

    /** Flat rows keyed by the selectors as given ("a, b as c, entry.d"); one row per bound entry row. */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        return query(entity, selectors, filters, null, -1);
    }

    /**
     * The same rows sorted by orderBy ("a desc, b", paths need not be selected) and cut to the first top
     * rows (top below 1: all).
     */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = table(entity);
        Map<String, String> sels = selectors(t, selectors);
        List<String[]> orders = new ArrayList<>(2);
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            if (!o.trim().isEmpty()) {
                String[] parts = o.trim().split("\\s+");
                Paths.propOf(t, parts[0]);
                orders.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        Set<String> binds = new LinkedHashSet<>();
        for (Map.Entry<String, String> s : sels.entrySet()) {
            Prop p = Paths.propOf(t, s.getValue());
            String kind = "basedata".equals(p.kind) || p.isCollection() ? "long" : p.kind;
            rowType.getProperties().add(new Prop(s.getKey(), kind, null, null, null));
            binds.addAll(Paths.collections(t, s.getValue()));
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject o : Db.run(c -> read(c, t, null))) {
            for (Map<String, DynamicObject> b : expand(o, new ArrayList<>(binds))) {
                if (!matches(filters, o, b)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> s : sels.entrySet()) {
                    row.set(s.getKey(), Paths.values(o, s.getValue(), b).get(0));
                }
                Object[] keys = new Object[orders.size()];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = Paths.values(o, orders.get(i)[0], b).get(0);
                }
                found.add(new Object[] {row, keys});
            }
        }
        found.sort((x, y) -> {
            for (int i = 0; i < orders.size(); i++) {
                int c = compare(((Object[]) x[1])[i], ((Object[]) y[1])[i]);
                if (c != 0) {
                    return "desc".equals(orders.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (Object[] f : found) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add((DynamicObject) f[0]);
        }
        return out;
    }

    /** Nulls first; numbers, dates and texts in their natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** Inserts or updates each object in one transaction; new objects and rows get ids from the sequence. */
    public static void save(DynamicObject[] objects) {
        Db.Tx tx = Db.begin("required");
        try {
            Db.run(c -> {
                for (DynamicObject o : objects) {
                    DynamicObjectType t = o.getDynamicObjectType();
                    if (t.getAlias() == null) {
                        throw new IllegalArgumentException("Entity " + t.getName() + " has no table");
                    }
                    if (Long.valueOf(0L).equals(o.get("id"))) {
                        o.set("id", Db.newId());
                    }
                    write(c, t, o, "fid", null, "MERGE INTO ", " KEY (" + pk(t) + ")");
                    saveChildren(c, t, o);
                }
                return null;
            });
        } catch (RuntimeException e) {
            Db.markRollback(tx);
            throw e;
        } finally {
            Db.end(tx);
        }
    }

    /** Deletes the objects with these ids, with their entries and multi-basedata rows; returns the count. */
    public static int delete(String entity, List<Object> ids) {
        MainEntityType t = table(entity);
        if (ids.isEmpty()) {
            return 0;
        }
        return Db.run(c -> {
            deleteChildren(c, t, ids);
            if (t.getProperties().stream().anyMatch(p -> "multilang".equals(((Prop) p).kind))) {
                execute(c, "DELETE FROM " + t.getAlias() + "_l WHERE fid IN (" + marks(ids.size()) + ")", ids);
            }
            return execute(c, "DELETE FROM " + t.getAlias() + " WHERE " + pk(t) + " IN (" + marks(ids.size()) + ")", ids);
        });
    }

    /** Key (alias or path as given) to path; "path as alias" or "path alias". */
    private static Map<String, String> selectors(MainEntityType t, String selectors) {
        Map<String, String> sels = new LinkedHashMap<>();
        for (String s : selectors.split(",")) {
            if (!s.trim().isEmpty()) {
                String[] parts = s.trim().split("(?i)\\s+(?:as\\s+)?");
                Paths.propOf(t, parts[0]);
                sels.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
            }
        }
        return sels;
    }

    static boolean matches(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> bound) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(o, bound)) {
                return false;
            }
        }
        return true;
    }

    private static MainEntityType table(String entity) {
        MainEntityType t = Meta.type(entity);
        if (t.getAlias() == null) {
            throw new IllegalArgumentException("Entity " + entity + " has no table");
        }
        return t;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject o, List<String> binds) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        binds.sort((a, b) -> a.length() - b.length());
        for (String bind : binds) {
            int dot = bind.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                DynamicObject owner = dot < 0 ? o : b.get(bind.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? new DynamicObjectCollection()
                        : owner.getDynamicObjectCollection(bind.substring(dot + 1));
                for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(bind, row);
                    next.add(nb);
                }
            }
            out = next;
        }
        return out;
    }

    private static List<DynamicObject> read(Connection c, DynamicObjectType t, Object id) throws Exception {
        Map<Object, DynamicObject> owners = new LinkedHashMap<>();
        String sql = "SELECT * FROM " + t.getAlias() + (id == null ? "" : " WHERE " + pk(t) + " = ?") + " ORDER BY " + pk(t);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Db.bind(ps, id == null ? null : new Object[] {id});
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    fill(o, rs);
                    owners.put(o.getPkValue(), o);
                }
            }
        }
        readChildren(c, t, owners);
        return new ArrayList<>(owners.values());
    }

    private static void fill(DynamicObject o, ResultSet rs) throws Exception {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Prop prop = (Prop) p;
            if (prop.column != null) {
                o.set("basedata".equals(prop.kind) ? prop.getName() + "_id" : prop.getName(), rs.getObject(prop.column));
            }
        }
    }

    private static void readChildren(Connection c, DynamicObjectType t, Map<Object, DynamicObject> owners) throws Exception {
        if (owners.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if (!prop.isCollection()) {
                continue;
            }
            boolean entry = "entry".equals(prop.kind);
            String owner = entry ? Meta.owner(prop.itemType) : "fid";
            String sql = "SELECT * FROM " + prop.itemType.getAlias() + " WHERE " + owner + " IN (" + marks(owners.size())
                    + ") ORDER BY " + owner + ", " + (entry ? "fseq, fentryid" : "fpkid");
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Db.bind(ps, owners.keySet().toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject row = owners.get(rs.getLong(owner)).getDynamicObjectCollection(prop.getName()).addNew();
                        fill(row, rs);
                        rows.put(row.getPkValue(), row);
                    }
                }
            }
            readChildren(c, prop.itemType, rows);
        }
    }

    private static void saveChildren(Connection c, DynamicObjectType t, DynamicObject owner) throws Exception {
        deleteChildren(c, t, Collections.singletonList(owner.getPkValue()));
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if (!prop.isCollection()) {
                continue;
            }
            boolean entry = "entry".equals(prop.kind);
            String key = entry ? "id" : "pkid";
            int seq = 0;
            for (DynamicObject row : owner.getDynamicObjectCollection(prop.getName())) {
                if (Long.valueOf(0L).equals(row.get(key))) {
                    row.set(key, Db.newId());
                }
                if (entry) {
                    row.set("seq", ++seq);
                }
                write(c, prop.itemType, row, entry ? Meta.owner(prop.itemType) : "fid", owner.getPkValue(), "INSERT INTO ", "");
                saveChildren(c, prop.itemType, row);
            }
        }
    }

    private static void deleteChildren(Connection c, DynamicObjectType t, List<Object> ownerIds) throws Exception {
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if (!prop.isCollection()) {
                continue;
            }
            String table = prop.itemType.getAlias();
            String owner = "entry".equals(prop.kind) ? Meta.owner(prop.itemType) : "fid";
            if ("entry".equals(prop.kind)) {
                List<Object> rowIds = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT fentryid FROM " + table + " WHERE " + owner + " IN (" + marks(ownerIds.size()) + ")")) {
                    Db.bind(ps, ownerIds.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            rowIds.add(rs.getLong(1));
                        }
                    }
                }
                if (!rowIds.isEmpty()) {
                    deleteChildren(c, prop.itemType, rowIds);
                }
            }
            execute(c, "DELETE FROM " + table + " WHERE " + owner + " IN (" + marks(ownerIds.size()) + ")", ownerIds);
        }
    }

    /** The key column of a header table. */
    private static String pk(DynamicObjectType t) {
        return ((Prop) t.getProperty("id")).column;
    }

    /** Writes the columns of one object or row; ownerColumn/ownerId link a row to its owner. */
    private static void write(Connection c, DynamicObjectType t, DynamicObject o, String ownerColumn, Object ownerId,
            String verb, String tail) throws Exception {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (ownerId != null) {
            columns.add(ownerColumn);
            values.add(ownerId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if (prop.column == null) {
                continue;
            }
            Object v = o.get("basedata".equals(prop.kind) ? prop.getName() + "_id" : prop.getName());
            if ("boolean".equals(prop.kind)) {
                v = Boolean.TRUE.equals(v) ? "1" : "0";
            }
            columns.add(prop.column);
            values.add(v);
        }
        execute(c, verb + t.getAlias() + " (" + String.join(", ", columns) + ")" + tail + " VALUES (" + marks(columns.size()) + ")", values);
        writeNames(c, t, o);
    }

    /** Multi-language fields are also kept in the name table "<table>_l", under the language zh_CN. */
    private static void writeNames(Connection c, DynamicObjectType t, DynamicObject o) throws Exception {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if ("multilang".equals(prop.kind)) {
                columns.add(prop.column);
                values.add(o.get(prop.getName()));
            }
        }
        if (columns.isEmpty()) {
            return;
        }
        execute(c, "DELETE FROM " + t.getAlias() + "_l WHERE fid = ?", Collections.singletonList(o.getPkValue()));
        values.addAll(0, Arrays.asList(Db.newId(), o.getPkValue(), "zh_CN"));
        execute(c, "INSERT INTO " + t.getAlias() + "_l (fpkid, fid, flocaleid, " + String.join(", ", columns) + ") VALUES ("
                + marks(values.size()) + ")", values);
    }

    private static int execute(Connection c, String sql, List<Object> values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Db.bind(ps, values.toArray());
            return ps.executeUpdate();
        }
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
