// Stand-in for the platform's combo field editor, written for this project's callers; not the platform itself.
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items the user can pick are recorded on the page under "items" (value to caption).
 */
public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Map<String, String> shown = new LinkedHashMap<>();
        for (ComboItem item : items) {
            shown.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().getLocaleValue());
        }
        record("items", shown);
    }
}
