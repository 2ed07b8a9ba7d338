// Stand-in internal: reads metadata/<id>.json from the classpath and builds the entity types; not the platform itself.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Field specs: "kind", "kind:refEntity", "kind@column" (for a multi-basedata field "@" names its table).
 * "captions" gives fields their display names. An entity or an entry may declare its own "id" (e.g. text).
 * Header tables get fid (or the column "pk" names, for an entity laid over an entry table); entry tables fentryid,
 * fid (owner row, or the column the entry's "owner" names) and fseq; multi-basedata tables fpkid, fid (owner row)
 * and fbasedataid.
 */
public final class Meta {

    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<DynamicObjectType, String> OWNERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private Meta() {
    }

    /** The raw metadata of a form or entity; throws when there is none. */
    public static JSONObject json(String id) {
        return JSONS.computeIfAbsent(id, Meta::read);
    }

    public static MainEntityType type(String id) {
        return TYPES.computeIfAbsent(id, k -> build(k, json(k)));
    }

    private static JSONObject read(String id) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + id + " (metadata/" + id + ".json)");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + id, e);
        }
    }

    private static MainEntityType build(String id, JSONObject j) {
        String table = j.getString("table");
        String kind = j.getString("type");
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(id, table)
                : "basedata".equals(kind) ? new BasedataEntityType(id, table) : new MainEntityType(id, table);
        if (j.getJSONObject("fields") == null || !j.getJSONObject("fields").containsKey("id")) {
            t.getProperties().add(new Prop("id", "long", j.getString("pk") != null ? j.getString("pk") : "fid", null, null));
        }
        addFields(t, j, table);
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject j, String table) {
        JSONObject fields = j.getJSONObject("fields");
        JSONObject captions = j.getJSONObject("captions");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                Prop p = field(f.getKey(), f.getValue().toString(), table);
                if (captions != null && captions.containsKey(f.getKey())) {
                    p.setDisplayName(new LocaleString(captions.getString(f.getKey())));
                }
                t.getProperties().add(p);
            }
        }
        JSONObject entries = j.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject ej = (JSONObject) e.getValue();
                String entryTable = ej.getString("table");
                EntryType et = new EntryType(e.getKey(), entryTable);
                if (ej.getString("owner") != null) {
                    OWNERS.put(et, ej.getString("owner"));
                }
                JSONObject entryFields = ej.getJSONObject("fields");
                if (entryFields == null || !entryFields.containsKey("id")) {
                    et.getProperties().add(new Prop("id", "long", "fentryid", null, null));
                }
                et.getProperties().add(new Prop("seq", "int", "fseq", null, null));
                addFields(et, ej, entryTable);
                t.getProperties().add(new Prop(e.getKey(), "entry", null, null, et));
            }
        }
    }

    private static Prop field(String key, String spec, String table) {
        String column = null;
        int at = spec.indexOf('@');
        if (at >= 0) {
            column = spec.substring(at + 1);
            spec = spec.substring(0, at);
        }
        String kind = spec;
        String ref = null;
        int colon = spec.indexOf(':');
        if (colon >= 0) {
            kind = spec.substring(0, colon);
            ref = spec.substring(colon + 1);
        }
        if ("attachment".equals(kind)) {
            kind = "mulbasedata";
            ref = "bd_attachment";
        }
        if ("mulbasedata".equals(kind)) {
            String itemTable = column != null ? column : table == null ? null : table + "_" + key.toLowerCase();
            DynamicObjectType item = new DynamicObjectType(key, itemTable);
            item.getProperties().add(new Prop("pkid", "long", "fpkid", null, null));
            item.getProperties().add(new Prop("fbasedataid", "basedata", "fbasedataid", ref, null));
            return new Prop(key, kind, null, ref, item);
        }
        return new Prop(key, kind, column != null ? column : "f" + key.toLowerCase(), ref, null);
    }

    /** A copy of an entity type whose entry types are copies too, so properties added to it stay its own. */
    public static MainEntityType copy(MainEntityType t) {
        MainEntityType c = t instanceof BillEntityType ? new BillEntityType(t.getName(), t.getAlias())
                : t instanceof BasedataEntityType ? new BasedataEntityType(t.getName(), t.getAlias())
                : new MainEntityType(t.getName(), t.getAlias());
        copyProps(t, c);
        return c;
    }

    private static void copyProps(DynamicObjectType from, DynamicObjectType to) {
        for (IDataEntityProperty p : from.getProperties()) {
            Prop prop = (Prop) p;
            if ("entry".equals(prop.kind)) {
                EntryType et = new EntryType(prop.itemType.getName(), prop.itemType.getAlias());
                if (OWNERS.containsKey(prop.itemType)) {
                    OWNERS.put(et, OWNERS.get(prop.itemType));
                }
                copyProps(prop.itemType, et);
                to.getProperties().add(new Prop(prop.getName(), "entry", null, null, et));
            } else {
                to.getProperties().add(prop);
            }
        }
    }

    /** The column of an entry table that holds its owner row's id. */
    static String owner(DynamicObjectType entryType) {
        return OWNERS.getOrDefault(entryType, "fid");
    }

    /** Every metadata id on the classpath (both resource folders). */
    static Set<String> ids() throws IOException {
        Set<String> ids = new TreeSet<>();
        Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("metadata");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                File[] files = new File(URI.create(root.toString())).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    ids.add(f.getName().substring(0, f.getName().length() - 5));
                }
            } else if ("jar".equals(root.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String n = entries.nextElement().getName();
                    if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                        ids.add(n.substring(9, n.length() - 5));
                    }
                }
            }
        }
        return ids;
    }
}
