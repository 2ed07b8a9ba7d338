// Stand-in for the platform's SQL text builder, written for this project's callers; not the platform itself.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    final StringBuilder sql = new StringBuilder();
    final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "column IN (?, ...)" bound to the values; no values give "column IN (NULL)", which matches nothing. */
    public SqlBuilder appendIn(String column, Object values) {
        Collection<?> items = values instanceof Collection ? (Collection<?>) values : Arrays.asList((Object[]) values);
        sql.append(' ').append(column).append(" IN (")
                .append(items.isEmpty() ? "NULL" : String.join(",", Collections.nCopies(items.size(), "?"))).append(") ");
        params.addAll(items);
        return this;
    }
}
