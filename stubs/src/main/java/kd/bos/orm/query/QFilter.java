// Stand-in for the platform's query filter, written for this project's callers; not the platform itself.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Paths;

/**
 * Evaluated in memory on loaded objects. Operators: =, !=, <>, >, >=, <, <=, in, not in, like, not like,
 * is null, is not null. and/or change this filter in place and are applied left to right.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*");
    private static final Pattern IN = Pattern.compile("\\s*(\\S+)\\s+in\\s*\\((.*)\\)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(2);

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** A filter from a simple expression "left op right", e.g. "1 != 1", "status = 'C'" or "cloud in ('bos')". */
    public static QFilter of(String expression) {
        Matcher in = IN.matcher(expression);
        if (in.matches()) {
            List<Object> items = new ArrayList<>();
            for (String item : in.group(2).split(",")) {
                items.add(Paths.parse(item));
            }
            return new QFilter(in.group(1), "in", items);
        }
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        return new QFilter(m.group(1), m.group(2), Paths.parse(m.group(3)));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter as an expression (with its and/or parts after it). */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ');
        if (value instanceof Iterable) {
            List<String> items = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                items.add(item instanceof String ? "'" + item + "'" : String.valueOf(item));
            }
            text.append('(').append(String.join(",", items)).append(')');
        } else {
            text.append(value instanceof String ? "'" + value + "'" : String.valueOf(value));
        }
        for (Object[] nest : nests) {
            text.append(Boolean.TRUE.equals(nest[0]) ? " and (" : " or (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in hook for its ORM: does the object pass; bound pins entry paths to one row (query rows). */
    public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean result = Paths.match(property, cp, value, row, bound);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and ? result : !result) {
                result = ((QFilter) nest[1]).test(row, bound);
            }
        }
        return result;
    }
}
