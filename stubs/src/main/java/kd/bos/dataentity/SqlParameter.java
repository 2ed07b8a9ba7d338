// Stand-in for the platform's SQL parameter, written for this project's callers; not the platform itself.
package kd.bos.dataentity;

/**
 * Bound in order to the "?" marks of the statement; the name and the java.sql.Types code are descriptive.
 */
public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
