// Stand-in for the platform's list of picked F7 rows, written for this project's callers; not the platform itself.
package kd.bos.list;

import kd.bos.form.control.Control;

public class F7SelectedList extends Control {

    public void removeAllItems() {
        record("items", 0);
    }
}
