/*
 * Static access to the t_dmw_checklog table on the "imsc" route. Rows are inserted in batches,
 * read back as their fvalue column, and deleted by batch key. A blank batch key makes query return
 * an empty list and delete do nothing.
 */
package kd.imsc.dmw.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.util.StringUtils;

public class MigrateLogTableHelper {

    /**
     * Each Object[] must hold six values in column order: fid, fcreatetime, fbatch, fkey, fvalue,
     * ftranceid.
     */
    public static void insertBatch(List<Object[]> list) {
        String sql = "insert into t_dmw_checklog (fid,fcreatetime,fbatch,fkey,fvalue,ftranceid) values (?,?,?,?,?,?)";
        DB.executeBatch(new DBRoute("imsc"), sql, list);
    }

    public static List<String> query(String batchKey) {
        if (StringUtils.isEmpty(batchKey)) {
            return Collections.emptyList();
        }
        String sql = "select fid,fbatch,fkey,fvalue from t_dmw_checklog where fbatch = ? ";
        // Only fvalue is collected, although other columns are selected. With no ORDER BY, the
        // order of the values is not fixed.
        return DB.query(new DBRoute("imsc"), sql, new Object[]{batchKey}, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws Exception {
                List<String> list = new ArrayList<>(16);
                while (resultSet.next()) {
                    String value = resultSet.getString("fvalue");
                    list.add(value);
                }
                return list;
            }
        });
    }

    public static void delete(String batchKey) {
        if (StringUtils.isEmpty(batchKey)) {
            return;
        }
        String sql = "delete from  t_dmw_checklog where  fbatch = ? ";
        DB.execute(new DBRoute("imsc"), sql, new Object[]{batchKey});
    }

}
