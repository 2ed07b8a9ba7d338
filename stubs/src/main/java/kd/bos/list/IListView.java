// Stand-in for the platform's list view, written for this project's callers; not the platform itself.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The bill form whose records the list shows. */
    String getBillFormId();

    /** Reads the list's rows anew. */
    void refresh();
}
