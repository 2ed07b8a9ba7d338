// Stand-in for the platform's bill list control, written for this project's callers; not the platform itself.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/**
 * The grid of a list page: its rows are the list's, the current row is the first the user picked. A row-format
 * listener is kept on the page; the stand-in draws no cells, so it is not raised.
 */
public class BillList extends Control {

    public void addPackageDataListener(PackageDataListener listener) {
        listen(PackageDataListener.class, listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view()).getSelectedRows();
    }

    /** The row the user is on, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The list reads its rows anew. */
    public void refresh() {
        view().updateView();
    }
}
