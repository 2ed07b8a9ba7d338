// Stand-in for the platform's bill list control, written for this project's callers; not the platform itself.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    /** The list reads its rows anew. */
    public void refresh() {
        view().updateView();
    }
}
