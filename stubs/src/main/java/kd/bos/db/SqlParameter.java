// Stand-in for the platform's SQL parameter, written for this project's callers; not the platform itself.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int type, Object value) {
        super(name, type, value);
    }
}
