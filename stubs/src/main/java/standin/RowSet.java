// Stand-in internal: the rows of a query read into memory, as a data set; not the platform itself.
package standin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Field names are matched without regard to case.
 */
public final class RowSet implements DataSet {

    private final Iterator<Map<String, Object>> rows;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return new Row() {
            @Override
            public Object get(String field) {
                return value(row, field);
            }

            @Override
            public Long getLong(String field) {
                Object v = value(row, field);
                return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            }

            @Override
            public String getString(String field) {
                Object v = value(row, field);
                return v == null ? null : v.toString();
            }
        };
    }

    /**
     * Closing does nothing here, because the rows are already held in memory, whereas a platform
     * DataSet releases its resources when it is closed.
     */
    @Override
    public void close() {
    }

    private static Object value(Map<String, Object> row, String field) {
        if (!row.containsKey(field)) {
            throw new IllegalArgumentException("No field " + field + " in the data set");
        }
        return row.get(field);
    }
}
