// Stand-in internal: the integration cloud's service-flow service (isc/iscb IscFlowService); not the platform itself.
package standin;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A started flow instance (isc_sf_proc_inst) ends at once: Complete when the flow is enabled, Failed with an
 * ERROR log line when it is not; terminating marks it Terminated with a CONTROL log line.
 */
public final class IscFlowService {

    /** The id of the new instance of the flow of that number, with the input values in order. */
    public Long start(String flowNumber, List<Object> inputs) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle("isc_service_flow", "id,number,enable",
                new QFilter[] {new QFilter("number", "=", flowNumber)});
        if (flow == null) {
            throw new KDBizException("服务流程" + flowNumber + "不存在");
        }
        DynamicObject instance = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        instance.set("id", Db.newId());
        instance.set("flow", flow.getPkValue());
        instance.set("params", JSON.toJSONString(inputs));
        instance.set("created_time", new Date());
        boolean enabled = flow.getBoolean("enable");
        instance.set("state", enabled ? "Complete" : "Failed");
        SaveServiceHelper.save(new DynamicObject[] {instance});
        if (!enabled) {
            log(instance.getPkValue(), "ERROR", "服务流程" + flowNumber + "未启用");
        }
        return (Long) instance.getPkValue();
    }

    /** state: Created, Waiting, Running, Failed, Complete or Terminated. */
    public Map<String, Object> getState(Long instanceId) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("state", instance(instanceId).getString("state"));
        return result;
    }

    public Boolean terminate(Long instanceId) {
        DynamicObject instance = instance(instanceId);
        instance.set("state", "Terminated");
        SaveServiceHelper.save(new DynamicObject[] {instance});
        log(instanceId, "CONTROL", "流程实例已被终止");
        return Boolean.TRUE;
    }

    private static DynamicObject instance(Long instanceId) {
        DynamicObject instance = BusinessDataServiceHelper.loadSingle(instanceId, "isc_sf_proc_inst");
        if (instance == null) {
            throw new KDBizException("流程实例" + instanceId + "不存在");
        }
        return instance;
    }

    private static void log(Object instanceId, String type, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
        log.set("proc_inst", instanceId);
        log.set("type", type);
        log.set("content", content);
        log.set("created_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
