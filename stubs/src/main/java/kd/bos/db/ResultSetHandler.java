// Stand-in for the platform's result set callback, written for this project's callers; not the platform itself.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
