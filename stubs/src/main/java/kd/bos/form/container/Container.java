// Stand-in for the platform's container control, written for this project's callers; not the platform itself.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Controls added at run time, as metadata maps (their keys are recorded). */
    @SuppressWarnings("unchecked")
    public void insertControls(int index, List<?> controls) {
        List<Object> keys = (List<Object>) recorded("inserted");
        if (keys == null) {
            keys = new ArrayList<>();
            record("inserted", keys);
        }
        for (Object c : controls) {
            keys.add(Math.min(index++, keys.size()), ((Map<String, Object>) c).get("key"));
        }
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}
