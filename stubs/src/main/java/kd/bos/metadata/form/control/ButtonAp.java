// Stand-in for the platform's button design metadata, written for this project's callers; not the platform itself.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ButtonAp {

    private String id;
    private String key;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The control as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>(4);
        control.put("type", "button");
        control.put("id", id);
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        return control;
    }
}
