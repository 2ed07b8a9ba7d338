// Stand-in for the platform's combo editor, written for this project's callers; not the platform itself.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

/**
 * The items the user can pick are recorded on the page as "items".
 */
public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> items) {
        record("items", items);
    }
}
