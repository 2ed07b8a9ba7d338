// Stand-in for the platform's entry grid control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Its items are the column editors added at run time; the picked rows are those the user selected.
 */
public class EntryGrid extends Container {

    public void addCellClickListener(CellClickListener listener) {
        listen(CellClickListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(HyperLinkClickListener.class, listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen(RowClickEventListener.class, listener);
    }

    public void selectRows(int[] rows, int focusRow) {
        record("selected", rows);
    }

    public void selectRows(int row, boolean clearOthers) {
        record("selected", new int[] {row});
    }

    public int[] getSelectRows() {
        int[] rows = (int[]) recorded("selected");
        return rows == null ? new int[0] : rows;
    }

    /** The rows the grid shows; its end index is their count. */
    public EntryData getEntryData() {
        return new EntryData(view().getModel().getEntryRowCount(getKey()));
    }

    /** Hides operation-column items of one row ("<column>[<row>]" lists them); null shows them all again. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        view().ui(operationColumnKey + "[" + row + "]").put("hidden", itemKeys == null ? List.of() : List.copyOf(itemKeys));
    }

    public List<Control> getControls() {
        return getItems();
    }

    public void setCellStyle(List<?> styles) {
        record("cellstyle", styles);
    }
}
