// Stand-in for the platform's list row-format event, written for this project's callers; not the platform itself.
package kd.bos.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One cell being drawn: its column (the source), the row's data and the cell's formatted value.
 */
public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private final transient Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
