/*
 * Base for callers that start a remote integration run, record its progress and poll it until it
 * ends. A subclass sets instanceId once the run has started. The shared update methods then write
 * the status, the log and that id to the t_dmw_project_eas_obj row keyed by the config's entry id.
 * getDynamicSleepSecond supplies the growing delay between polls.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.sql.Types;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public abstract class AbstractIscScheme {
    /**
     * 方案类型
     */
    protected String schemeType;


    /**
     * 配置
     */
    protected MigrateIscSchemeConfig config;

    /**
     * 执行上下文
     */
    protected MigrateContext context;

    /**
     * 运行实例
     */
    protected long instanceId;

    protected AbstractIscScheme(String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        this.schemeType = schemeType;
        this.config = config;
        this.context = context;
    }

    /**
     * Runs the whole scheme and returns its final status code. SchemeAndFlowCaller treats only "C"
     * as success.
     */
    abstract String doExecute();
    public abstract Tuple<String, String> wait2End();
    public abstract boolean checkTerminate();

    /**
     * 更新执行状态
     * @param status 执行状态
     * @param msg 执行日志，超过255个字符时截断
     */
    public void updateExecutionStatus(String status, String msg) {
        if (msg == null) {
            msg = "";
        }
        String sql = "update t_dmw_project_eas_obj set fmigratestatus = ?, fmigratelog = ? where fentryid = ?";
        // A null message is stored as empty, and a longer one keeps only its first 255 characters,
        // so a 300-character log loses its last 45.
        DB.execute(DBRoute.of("imsc"), sql, new Object[]{
                new SqlParameter(":fmigratestatus", Types.VARCHAR, status),
                new SqlParameter(":fmigratelog", Types.VARCHAR, msg.length() > 255 ? msg.substring(0, 255) : msg),
                new SqlParameter(":fentryid", Types.BIGINT, config.getEntryId())
        });
    }

    /**
     * 更新执行ID
     */
    public void updateExecutionId() {
        String sql = "update t_dmw_project_eas_obj set fiscexcutionid = ? where fentryid = ?";
        // Written as text, so a caller whose run never started stores "0".
        DB.execute(DBRoute.of("imsc"), sql, new Object[]{
                new SqlParameter(":fiscexcutionid", Types.VARCHAR, String.valueOf(instanceId)),
                new SqlParameter(":fentryid", Types.BIGINT, config.getEntryId())
        });
    }

    /**
     * Grows a delay by 30% per call with integer division until it reaches the cap. Callers pass
     * it to Thread.sleep, so the unit is milliseconds. From 500 the sequence is 650, 845, 1098,
     * 1427, 1855, 2411, 3134, 4074, 5296, and then 5000 from then on.
     */
    public static int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        } else {
            return beginSecond * 13 / 10;
        }
    }
}
