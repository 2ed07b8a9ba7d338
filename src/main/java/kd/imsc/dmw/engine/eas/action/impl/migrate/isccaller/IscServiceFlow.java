/*
 * Starts an integration service flow with the input variables from the config, stores the returned
 * process instance id, and polls the flow's state until it ends or the migration context is
 * terminated. The row status is "B" at start, then "C" on completion or "D" otherwise. For a
 * terminated or failed flow, the message is the newest control or error log entry. Exceptions
 * leave doExecute as "D" with their message.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public class IscServiceFlow extends AbstractIscScheme {
    private static final Log logger = LogFactory.getLog(IscServiceFlow.class);

    protected IscServiceFlow(String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(schemeType, config, context);
    }

    @Override
    public String doExecute() {
        // Stays "D" if iscFlowDeal throws, so the recorded and returned status agree.
        String resultStatus = "D";
        try {
            resultStatus = iscFlowDeal();
        } catch (Exception e) {
            logger.error("调用集成服务失败:", e);
            //推送失败
            updateExecutionStatus(resultStatus, e.getMessage());
        }
        return resultStatus;
    }

    private String iscFlowDeal() {
        // On a fresh caller instanceId is 0, so a terminated context records "D" without sending a
        // terminate request.
        if (checkTerminate()) {
            updateExecutionStatus("D", ResManager.loadKDString("已终止","IscFlowCaller_0", "imsc-dmw-platform"));
            return "D";
        }

        // 构建输入参数
        Map<String, Object> schemeParam = new LinkedHashMap(8);
        // Only variables marked as input are sent, each with its default value. The LinkedHashMap
        // keeps their config order, which matters because only the values are passed, by position.
        // A repeated var_name keeps its first position but takes the last value.
        DynamicObjectCollection params = this.config.getObj().getDynamicObjectCollection("variables");
        for(DynamicObject param : params) {
            boolean isInputParam = param.getBoolean("is_input_param");
            if (!isInputParam) {
                continue;
            }

            String name = param.getString("var_name");
            String value = param.getString("default_value");
            schemeParam.put(name, value);
        }

        // 调用服务
        updateExecutionStatus("B", "");
        String resultStatus = "D";
        Object invokeResult = null;
        invokeResult = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{config.getSchemeNumber(), new ArrayList<>(schemeParam.values())});
        // A null reply counts as a failed start and is recorded as "D" without polling.
        if (invokeResult != null) {
            // Unboxes the returned id. A result that is not a Long throws, and doExecute records
            // "D".
            instanceId = (long)invokeResult;
            updateExecutionId();
            Tuple<String, String> result = wait2End();
            resultStatus = result.item1;
            // For "C" the stored log is empty. For "D" it is the message chosen in wait2End.
            updateExecutionStatus(result.item1, result.item2);
        } else {
            updateExecutionStatus(resultStatus, ResManager.loadKDString("集成云服务流程远程调用失败，请稍后重试或手工启动服务流程","IscFlowCaller_1","imsc-dmw-platform"));
        }

        return resultStatus;
    }


    @Override
    public Tuple<String, String> wait2End() {
        int sleepSecond = 500;
        long startTime = System.currentTimeMillis();
        byte interruptedCount = 0;

        while(!checkTerminate()) {
            // This call has no try of its own, so a remote failure leaves through doExecute's catch
            // as "D".
            Map<String, Object> execution = doIscService();
            String state = (String)execution.get("state");
            if (IscServiceFlow.IscFlowStatus.CREATED.equals(state) || IscServiceFlow.IscFlowStatus.WAITING.equals(state))  {
                if (System.currentTimeMillis() - startTime > 300000L) {
                    String message = String.format(ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转","IscFlowCaller_2", "imsc-dmw-platform"), this.instanceId);
                    return new Tuple<String, String>("D", message);
                }
            } else {
                if (IscServiceFlow.IscFlowStatus.TERMINATED.equals(state)) {
                    String errorMsg = ResManager.loadKDString("流程实例已被终止","IscFlowCaller_3", "imsc-dmw-platform");
                    // CONTROL rows hold the termination reason. Only the newest one is read
                    // (created_time desc, limit 1). With none, the fixed text above is kept.
                    QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "CONTROL"), new QFilter("proc_inst", "=", instanceId)};
                    DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log", "id, content", qFilters, "created_time desc", 1);
                    if (!logObjs.isEmpty()) {
                        errorMsg = logObjs.get(0).getString("content");
                    }
                    return new Tuple<String, String>("D", errorMsg);
                }
                if (IscServiceFlow.IscFlowStatus.FAILED.equals(state)) {
                    String errorMsg = ResManager.loadKDString("流程实例已失败","IscFlowCaller_4", "imsc-dmw-platform");
                    // Same lookup with ERROR rows, giving the failure reason when one exists.
                    QFilter[] qFilters = new QFilter[] { new QFilter("type", "=", "ERROR"), new QFilter("proc_inst", "=", instanceId) };
                    DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log", "id, content", qFilters, "created_time desc", 1);
                    if (!logObjs.isEmpty()) {
                        errorMsg = logObjs.get(0).getString("content");
                    }
                    return new Tuple<>("D", errorMsg);
                }
                if (IscServiceFlow.IscFlowStatus.COMPLETE.equals(state)) {
                    return new Tuple<String, String>("C", "");
                }
            }

            try {
                Thread.sleep((long)sleepSecond);
            } catch (InterruptedException e) {
                // Post-increment, so the first four interrupts are ignored without logging and the
                // fifth throws. The interrupt is attached to the exception as suppressed.
                if (interruptedCount++ > 3) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s","IscFlowCaller_5", "imsc-dmw-platform");
                    KDBizException exception = new KDBizException(String.format(message, this.instanceId, e.getMessage()));
                    exception.addSuppressed(e);
                    throw exception;
                }
            }

            sleepSecond = getDynamicSleepSecond(sleepSecond, 5000);
        }

        // Reached only after checkTerminate returned true, and that call has already sent a
        // terminate request for the instance.
        return new Tuple<String, String>("D", ResManager.loadKDString("已终止","IscFlowCaller_0", "imsc-dmw-platform"));
    }
    private Map<String, Object> doIscService() {
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState", new Object[]{this.instanceId});
    }

    @Override
    public boolean checkTerminate() {
        boolean isTerminate = this.context.isTerminate();
        if (isTerminate && this.instanceId != 0L) {
            boolean success = (boolean)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "terminate", new Object[]{this.instanceId});
            if (!success) {
                logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", this.instanceId));
            }
        }

        return isTerminate;
    }



    /**
     * Names for the flow states that wait2End compares.
     */
    static class IscFlowStatus {
        public static final String CREATED = "Created";
        public static final String WAITING = "Waiting";
        public static final String RUNNING = "Running";
        public static final String FAILED = "Failed";
        public static final String COMPLETE = "Complete";
        public static final String TERMINATED = "Terminated";

        IscFlowStatus() {
        }
    }
}
