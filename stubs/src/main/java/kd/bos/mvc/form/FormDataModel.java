// Stand-in for the platform's form data model, written for this project's callers; not the platform itself.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Meta;
import standin.Prop;

/**
 * The form's data object of its entity type. A field is found on the header or on the one entry that
 * declares it; an undeclared key throws. Setting a value raises beforePropertyChanged/propertyChanged
 * when the value changes, except while the form is being created or between beginInit and endInit.
 * A multi-basedata field takes ids, objects, or rows that hold them (null clears it). A header field the
 * metadata's "refs" tie to a base data field follows it.
 */
public class FormDataModel extends AbstractFormDataModel {

    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;
    private final Set<String> changedKeys = new LinkedHashSet<>();

    public FormDataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        Prop prop = (Prop) target.getDynamicObjectType().getProperty(key);
        Object old = snapshot(target, prop);
        boolean silent = init > 0 || view.isCreating();
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, value)});
        if (!silent) {
            for (AbstractFormPlugin p : view.plugins()) {
                p.beforePropertyChanged(args);
            }
        }
        assign(target, prop, value);
        follow(target, key);
        if (silent || same(old, snapshot(target, prop))) {
            return;
        }
        changed = true;
        changedKeys.add(key);
        if ("mulbasedata".equals(prop.kind()) || "basedata".equals(prop.kind())) {
            // the new value of a base data field is its object, of a multi-basedata field its rows
            args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, snapshot(target, prop))});
        }
        for (AbstractFormPlugin p : view.plugins()) {
            p.propertyChanged(args);
        }
    }

    @Override
    public void initValue(String key, Object value) {
        assign(data, (Prop) data.getDynamicObjectType().getProperty(key), value);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        // a sub-entry: the rows of the current row of its entry
        for (Map.Entry<String, Prop> e : entries().entrySet()) {
            if (e.getValue().itemType().getProperty(entryKey) != null) {
                int row = getEntryCurrentRowIndex(e.getKey());
                return row < 0 ? new DynamicObjectCollection(((Prop) e.getValue().itemType().getProperty(entryKey)).itemType())
                        : getEntryEntity(e.getKey()).get(row).getDynamicObjectCollection(entryKey);
            }
        }
        throw new IllegalArgumentException("Form " + type.getName() + " has no entry " + entryKey);
    }

    @Override
    /** Null for a row the entry does not have. */
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row the user is on (the first row unless another was picked), -1 when there are none. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The user (or a plug-in) moves to this row. */
    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew().set("seq", rows.size());
            created[i] = rows.size() - 1;
        }
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            added[i] = new RowDataEntity(created[i], rows.get(created[i]));
        }
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(new AfterAddRowEventArgs(entryKey, added));
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Removes the rows at these indexes (of the grid before the removal); the rest are numbered anew. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        renumber(entry);
    }

    /** Moves these rows to the top, in the order given; the rest keep theirs. */
    @Override
    public void setEntryRowTop(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> top = new ArrayList<>();
        for (int row : rows) {
            top.add(entry.get(row));
        }
        entry.removeAll(top);
        entry.addAll(0, top);
        renumber(entry);
    }

    private static void renumber(DynamicObjectCollection entry) {
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            int row = batchCreateNewEntryRow(entryKey, 1)[0];
            for (int i = 0; i < setter.getFields().length; i++) {
                setValue(setter.getFields()[i], values[i], row);
            }
        }
    }

    /** The stand-in's model reads its live objects, so there is no cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changedKeys);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry that declares the field, or null for a header field (or the id "x_id" of one); an undeclared key throws. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null || key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            return null;
        }
        for (Map.Entry<String, ? extends IDataEntityProperty> e : entries().entrySet()) {
            if (((Prop) e.getValue()).itemType().getProperty(key) != null) {
                return e.getKey();
            }
            for (IDataEntityProperty sub : ((Prop) e.getValue()).itemType().getProperties()) {
                if ("entry".equals(((Prop) sub).kind()) && ((Prop) sub).itemType().getProperty(key) != null) {
                    return sub.getName();
                }
            }
        }
        throw new IllegalArgumentException("Form " + type.getName() + " has no field " + key);
    }

    private Map<String, Prop> entries() {
        Map<String, Prop> out = new HashMap<>(8);
        for (IDataEntityProperty p : type.getProperties()) {
            if ("entry".equals(((Prop) p).kind())) {
                out.put(p.getName(), (Prop) p);
            }
        }
        return out;
    }

    private static void assign(DynamicObject target, Prop prop, Object value) {
        if (!"mulbasedata".equals(prop.kind())) {
            target.set(prop.getName(), value);
            return;
        }
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                items.add(o);
            }
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                items.add(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                        ? ((DynamicObject) o).get("fbasedataid") : o);
            }
        } else if (value != null) {
            items.add(value);
        }
        DynamicObjectCollection rows = target.getDynamicObjectCollection(prop.getName());
        rows.clear();
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
    }

    /** Fields that the metadata's "refs" tie to a base data field ("target_formid": "entitymeta.number") take its new value. */
    private void follow(DynamicObject target, String key) {
        JSONObject refs = target == data ? Meta.json(type.getName()).getJSONObject("refs") : null;
        for (Map.Entry<String, Object> ref : refs == null ? new JSONObject().entrySet() : refs.entrySet()) {
            String[] path = ref.getValue().toString().split("\\.", 2);
            if (path[0].equals(key)) {
                DynamicObject referenced = target.getDynamicObject(key);
                target.set(ref.getKey(), referenced == null ? null : referenced.get(path[1]));
            }
        }
    }

    /** The value to compare and to hand on as the old value (a copy for multi-basedata; null for empty text). */
    private static Object snapshot(DynamicObject target, Prop prop) {
        Object v = target.get(prop.getName());
        if ("".equals(v)) {
            return null;
        }
        if ("mulbasedata".equals(prop.kind())) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(rows.getDynamicObjectType());
            copy.addAll(rows);
            return copy;
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(comparable(a), comparable(b));
    }

    private static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.get("fbasedataid_id"));
            }
            return ids;
        }
        return v;
    }
}
