// Stand-in for the platform's entry grid design metadata, written for this project's callers; not the platform itself.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;

/**
 * Columns are text columns.
 */
public class EntryAp {

    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The grid as the client gets it: its key and columns (key and header). */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>(items.size());
        for (EntryFieldAp item : items) {
            Map<String, Object> column = new HashMap<>(4);
            column.put("id", item.getKey());
            column.put("key", item.getKey());
            column.put("header", item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
            columns.add(column);
        }
        Map<String, Object> control = new HashMap<>(4);
        control.put("id", key);
        control.put("key", key);
        control.put("columns", columns);
        return control;
    }

    /** The grid control with one text editor per column. */
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            TextEdit edit = new TextEdit();
            edit.setKey(item.getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
