// Stand-in internal: the integration cloud's data-copy service (isc/iscb ISCDataCopyService); not the platform itself.
package standin;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Queries run over JDBC on the source database of the isc_database_link record (field url; default
 * jdbc:h2:mem:&lt;link number&gt;;DB_CLOSE_DELAY=-1;MODE=MSSQLServer, which runs the SQL-Server style SQL of
 * the code as written). A started data copy ends at once: S when its trigger is enabled, F with a message
 * and a failed log line when it is not; cancelling marks it X. Executions keep the params they were given.
 */
public final class IscDataCopyService {

    /** Rows as maps with lower-case column keys; params are bound to the "?" marks in order. */
    public List<Map<String, Object>> executeQuerySQL(String linkNumber, String sql, List<Object> params, List<Integer> paramTypes,
            long secondsOut) {
        try (Connection c = connect(linkNumber); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setQueryTimeout((int) Math.min(secondsOut, Integer.MAX_VALUE));
            Db.bind(ps, params == null ? null : params.toArray());
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>(md.getColumnCount() * 2);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** success, and the reason in message when the source database does not answer. */
    public Map<String, Object> testConnection(String linkNumber) {
        Map<String, Object> result = new HashMap<>(4);
        try (Connection c = connect(linkNumber)) {
            result.put("success", c.isValid(5));
            result.put("message", "");
        } catch (SQLException | KDBizException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /** Starts the trigger of that number: success with execution_number, or no success with msg. */
    public Map<String, Object> execute(String triggerNumber, Map<String, Object> params, Object callback) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id,number,enable,data_copy",
                new QFilter[] {new QFilter("number", "=", triggerNumber)});
        if (trigger == null) {
            result.put("success", Boolean.FALSE);
            result.put("msg", "启动方案" + triggerNumber + "不存在");
            return result;
        }
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        execution.set("id", Db.newId());
        execution.set("number", "EXEC-" + execution.getPkValue());
        execution.set("trigger", trigger.getPkValue());
        execution.set("data_copy", trigger.get("data_copy_id"));
        execution.set("params", JSON.toJSONStringWithDateFormat(params, "yyyy-MM-dd"));
        execution.set("created_time", new Date());
        boolean enabled = trigger.getBoolean("enable");
        execution.set("state", enabled ? "S" : "F");
        if (!enabled) {
            String message = "启动方案" + triggerNumber + "未启用";
            execution.set("remark", message);
            log(execution.getPkValue(), "F", message);
        }
        SaveServiceHelper.save(new DynamicObject[] {execution});
        result.put("success", Boolean.TRUE);
        result.put("execution_number", execution.getString("number"));
        return result;
    }

    /** state (C created, R running, S success, F failed, X cancelled, P partly done) and remark. */
    public Map<String, Object> getExecutionStateById(Long executionId) {
        DynamicObject execution = execution(executionId);
        Map<String, Object> result = new HashMap<>(4);
        result.put("state", execution.getString("state"));
        result.put("remark", execution.getString("remark"));
        return result;
    }

    public Map<String, Object> cancelExecution(Long executionId) {
        DynamicObject execution = execution(executionId);
        execution.set("state", "X");
        execution.set("remark", "已取消");
        SaveServiceHelper.save(new DynamicObject[] {execution});
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        return result;
    }

    private static DynamicObject execution(Long executionId) {
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
        if (execution == null) {
            throw new KDBizException("数据集成执行记录" + executionId + "不存在");
        }
        return execution;
    }

    private static void log(Object executionId, String state, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
        log.set("data_copy_execution", executionId);
        log.set("state", state);
        log.set("message", message);
        log.set("created_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    static Connection connect(String linkNumber) throws SQLException {
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id,number,url",
                new QFilter[] {new QFilter("number", "=", linkNumber)});
        if (link == null) {
            throw new KDBizException("集成连接" + linkNumber + "不存在");
        }
        String url = link.getString("url");
        return DriverManager.getConnection(url.trim().isEmpty() ? "jdbc:h2:mem:" + linkNumber + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer" : url);
    }
}
