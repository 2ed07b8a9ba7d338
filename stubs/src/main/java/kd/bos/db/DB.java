// Stand-in for the platform's database access, written for this project's callers; not the platform itself.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import standin.Db;
import standin.RowSet;

/**
 * One in-memory H2 database serves every route; "?" marks take the parameters (plain values or
 * SqlParameter) in order. Statements join the thread's TX scope when there is one.
 */
public class DB {

    /**
     * This stub ignores the route in every method and runs all statements on its one database,
     * unlike the platform, where the route selects the database.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Db.run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Db.bind(ps, values(params));
                ps.execute();
                return true;
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Db.run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    Db.bind(ps, values(params));
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Db.bind(ps, values(params));
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(builder.sql.toString(), builder.params.toArray());
    }

    /** A new id from the stand-in's one sequence (the table name only says what it is for). */
    public static long genLongId(String table) {
        return Db.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Db.newId();
        }
        return ids;
    }

    private static DataSet queryDataSet(String sql, Object[] params) {
        return query(null, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return new RowSet(rows);
        });
    }

    private static Object[] values(Object[] params) {
        Object[] out = params == null ? new Object[0] : params.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] instanceof kd.bos.dataentity.SqlParameter) {
                out[i] = ((kd.bos.dataentity.SqlParameter) out[i]).getValue();
            }
        }
        return out;
    }
}
