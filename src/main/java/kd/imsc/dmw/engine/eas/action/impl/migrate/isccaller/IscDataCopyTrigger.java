/*
 * Starts a data-copy scheme on the integration service, turns the returned execution number into
 * an execution id, and then polls that execution until it ends or the migration context is
 * terminated. The row status is set to "B" when starting, then to the code from wait2End. For "D"
 * or "E", recent failure log messages are appended to the log. Any exception leaves doExecute as
 * "D" with the exception's message.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.errorcode.DmwBizException;

public class IscDataCopyTrigger extends AbstractIscScheme{
    private static final Log logger = LogFactory.getLog(IscDataCopyTrigger.class);

    protected IscDataCopyTrigger(String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(schemeType, config, context);
    }

    @Override
    public String doExecute() {
        // Stays "D" if dataCopyTrigDeal throws, so an exception is both recorded and returned as a
        // failure.
        String resultStatus = "D";
        try {
            resultStatus = dataCopyTrigDeal();
        } catch (Exception e) {
            logger.error("调用集成方案失败:", e);
            //推送失败
            updateExecutionStatus(resultStatus, e.getMessage());
        }
        return resultStatus;
    }


    private String dataCopyTrigDeal() {
        // Checked before anything is sent. On a fresh caller instanceId is still 0, so no cancel
        // request goes out.
        if (checkTerminate()) {
            logger.info("checkTerm end");
            updateExecutionStatus("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform"));
            return "D";
        }

        // Context values go in first, so a configured parameter with the same name, such as
        // begindate, replaces them.
        Map<String, Object> schemeParam = new HashMap(8);
        schemeParam.put("begindate", context.getBeginDate());
        schemeParam.put("beginperiodyear", context.getBeginPeriodYear());
        schemeParam.put("beginperiodmonth", context.getBeginPeriodMonth());
        schemeParam.put("easorgrange", context.getEasOrgRange());

        DynamicObjectCollection params = this.config.getObj().getDynamicObjectCollection("params_entryentity");
        for(DynamicObject param : params) {
            String name = param.getString("params_name");
            param.getString("params_data_type");
            String value = param.getString("params_value");
            schemeParam.put(name, value);
        }
        // Marks the row as started before the remote call, which may take a while to return.
        updateExecutionStatus("B", "");
        String resultStatus = "D";
        Map<String, Object> invokeResult = null;
        // The reply is read as a map with success, execution_number and msg keys.
        invokeResult =(Map)DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "execute", new Object[]{config.getSchemeNumber(), schemeParam, null});
        Boolean success = null;
        if (invokeResult != null) {
            success = (Boolean)invokeResult.get("success");
        }
        // A null reply or a missing success flag is recorded as "D" with the reply itself in the
        // message. A null reply shows as the text null.
        if (success != null) {
            if (success) {
                String executionNumber = (String)invokeResult.get("execution_number");
                // The service returns an execution number, not an id. The id must be resolved
                // before updateExecutionId and polling, which both use instanceId.
                setInstanceId(executionNumber);
                updateExecutionId();
                Tuple<String, String> result = wait2End();
                resultStatus = result.item1;
                // Only "D" and "E" get extra log lines. For "C", wait2End's empty message is
                // stored.
                String realMsg = getDataExecLog(resultStatus, result.item2);
                updateExecutionStatus(resultStatus, realMsg);
            } else {
                String msg = (String)invokeResult.get("msg");
                updateExecutionStatus(resultStatus, msg);
            }
        } else {
            updateExecutionStatus(resultStatus, String.format(ResManager.loadKDString("集成云启动方案微服务调用失败：%s", "IscDataCopyTriggerCaller_0", "imsc-dmw-platform"), invokeResult));
        }

        return resultStatus;
    }

    /**
     * For "D" or "E", appends the messages of up to five of this execution's newest failed ("F")
     * log rows, each followed by a newline, and then a fixed hint. Other statuses return the
     * message unchanged, with null turned into empty.
     */
    private String getDataExecLog(String resultStatus, String msg) {
        StringBuilder msgBuilder = new StringBuilder(msg == null ? "" : msg);
        if ("D".equals(resultStatus) || "E".equals(resultStatus)) {
            // Keyed by instanceId, so it depends on setInstanceId having run first.
            QFilter filter = new QFilter("data_copy_execution", "=", instanceId);
            filter.and("state", "=", "F");
            DynamicObjectCollection iscLogObjs = QueryServiceHelper.query("isc_data_copy_exec_log", "message", filter.toArray(), "created_time desc", 5);
            for (DynamicObject iscLogObj : iscLogObjs) {
                msgBuilder.append(iscLogObj.getString("message")).append('\n');
            }

            msgBuilder.append(ResManager.loadKDString("详细信息请点击“查看日志”按钮查看", "IscDataCopyTriggerCaller_3", "imsc-dmw-platform"));
        }

        return msgBuilder.toString();
    }

    private void setInstanceId(String executionNumber) {
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", executionNumber)};
        // An unknown number gives an empty list, and get(0) throws. doExecute catches that and
        // reports "D".
        List<Object> executionIds = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_execution", qFilters, null, -1);
        instanceId = (Long)executionIds.get(0);
    }






    /**
     * Polls the execution state until it is final. "C" (created) only times out: after 300000 ms
     * (5 minutes) of polling without a start, it returns "D". "X" and "F" give "D" with the
     * remark, "P" gives "E" and "S" gives "C". "R" or any other state sleeps and polls again.
     */
    @Override
    public Tuple<String, String> wait2End() {
        int sleepSecond = 500;
        long startTime = System.currentTimeMillis();
        byte interruptedCount = 0;

        while(!this.checkTerminate()) {
            Map execution = null;

            try {
                execution = this.doCallIscService();
            } catch (Exception e) {
                logger.error("调用集成云请求失败:", e);
                // A failed state request ends polling at once as "D". Nothing is cancelled on this
                // path.
                return new Tuple<>("D", e.getMessage());
            }

            // A null execution map throws here, outside the try, and ends in doExecute's catch.
            String state = (String)execution.get("state");
            if ("C".equals(state)) {
                // Measured from the start of wait2End, not from when the scheme was launched.
                if (System.currentTimeMillis() - startTime > 300000L) {
                    String message = String.format(ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转", "IscDataCopyTriggerCaller_1", "imsc-dmw-platform"), this.instanceId);
                    return new Tuple<>("D", message);
                }
            } else {
                if ("X".equals(state) || "F".equals(state)) {
                    String errorMsg = (String)execution.get("remark");
                    return new Tuple<>("D", errorMsg);
                }
                if ("P".equals(state)) {
                    return new Tuple<>("E", "");
                }
                if ("S".equals(state)) {
                    return new Tuple<>("C", "");
                }
            }

            try {
                Thread.sleep((long)sleepSecond);
            } catch (InterruptedException e) {
                logger.error("任务终止InterruptedException", e);
                // Post-increment, so the first four interrupts (counts 0 to 3) are logged and
                // polling goes on, and the fifth throws.
                if (interruptedCount++ > 3) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s", "IscDataCopyTriggerCaller_2", "imsc-dmw-platform");
                    throw new DmwBizException(String.format(message, this.instanceId, e.getMessage()), e);
                }
            }

            // Sleeps run 500, 650, 845 and onward, capped at 5000 ms after about ten polls.
            sleepSecond = getDynamicSleepSecond(sleepSecond, 5000);
        }

        // Reached only after checkTerminate returned true, and that call has already asked the
        // service to cancel the execution.
        return new Tuple<>("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform"));
    }
    private Map<String, Object> doCallIscService() {
        return (Map)DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "getExecutionStateById", new Object[]{this.instanceId});
    }

    @Override
    public boolean checkTerminate() {
        boolean isTerminate = this.context.isTerminate();
        if (isTerminate && this.instanceId != 0L) {
            boolean success;
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "cancelExecution", new Object[]{this.instanceId});
            success = (Boolean)result.get("success");
            if (!success) {
                String msg = (String)result.get("message");
                logger.warn(String.format("启动方案已在执行，执行结果id：%1$s，终止失败, 原因：%2$s", this.instanceId, msg));
            }
        }

        return isTerminate;
    }

    /**
     * Names for the state codes of a data-copy execution. wait2End compares the same literals
     * directly.
     */
    static class IscDataCopyStatus {
        public static final String CREATED = "C";
        public static final String RUNNING = "R";
        public static final String SUCCESS = "S";
        public static final String FAILED = "F";
        public static final String CANCELED = "X";
        public static final String PART_SUCCESS = "P";

        IscDataCopyStatus() {
        }
    }
}
