// Stand-in internal: the integration cloud's solution service (isc/iscb IscSolutionService) and its market; not the platform itself.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cloud's market holds the published solution packages (isc_solution_center objects with their resources:
 * triggers and service flows). Subscribing copies a package into the local isc_solution_center. Deploying
 * resources of a subscribed package records a deploy (isc_dts_solution_deploy, each main resource READY) and its
 * job (isc_job_inst); the deploy runs in the background after the user action: each resource becomes its trigger
 * or flow row (SUCCESS), or is OMITTED when that row is there already, and the job ends SUCCESS.
 */
public final class IscSolutionService {

    private static final Map<Long, DynamicObject> MARKET = new ConcurrentHashMap<>();

    /** Puts a package on the cloud's market (an isc_solution_center object, not saved). */
    public static void publish(DynamicObject solution) {
        MARKET.put((Long) solution.getPkValue(), solution);
    }

    static void clear() {
        MARKET.clear();
    }

    /** success, and msg when the market has no such package. */
    public Map<String, Object> subscribe(Long packageId) {
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject solution = MARKET.get(packageId);
        result.put("success", solution != null);
        if (solution == null) {
            result.put("msg", "方案包" + packageId + "不存在");
        } else {
            SaveServiceHelper.save(new DynamicObject[] {solution});
        }
        return result;
    }

    /** The id of the job deploying these resources (ids) of the subscribed package. */
    public Long selectDeploy(Long packageId, List<String> resourceIds) {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(packageId, "isc_solution_center");
        if (solution == null) {
            throw new KDBizException("方案包" + packageId + "未订阅");
        }
        DynamicObject deploy = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
        deploy.set("id", Db.newId());
        deploy.set("solution", solution);
        for (String id : resourceIds) {
            DynamicObject resource = resource(solution, Long.parseLong(id));
            if (resource == null) {
                throw new KDBizException("资源" + id + "不在方案包" + solution.getString("number") + "中");
            }
            DynamicObject row = deploy.getDynamicObjectCollection("main_resources").addNew();
            row.set("main_res_id", resource.get("res_id"));
            row.set("main_res_number", resource.get("res_number"));
            row.set("main_res_name", resource.get("res_name"));
            row.set("main_state", "READY");
        }
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("isc_job_inst");
        job.set("id", Db.newId());
        job.set("title", "部署方案包" + solution.getString("number"));
        job.set("state", "READY");
        job.set("job_owner", deploy.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {deploy, job});
        JobInfo info = new JobInfo();
        info.setTaskClassname(Deploy.class.getName());
        Map<String, Object> params = new HashMap<>(2);
        params.put("job", job.getPkValue());
        info.setParams(params);
        Jobs.dispatch(info);
        return (Long) job.getPkValue();
    }

    private static DynamicObject resource(DynamicObject solution, long id) {
        for (DynamicObject r : solution.getDynamicObjectCollection("resources")) {
            if (r.getLong("res_id") == id) {
                return r;
            }
        }
        return null;
    }

    /** The cloud's side of a deploy job. */
    public static final class Deploy extends AbstractTask {

        @Override
        public void execute(RequestContext context, Map<String, Object> params) {
            DynamicObject job = BusinessDataServiceHelper.loadSingle(params.get("job"), "isc_job_inst");
            DynamicObject deploy = BusinessDataServiceHelper.loadSingle(job.get("job_owner"), "isc_dts_solution_deploy");
            for (DynamicObject row : deploy.getDynamicObjectCollection("main_resources")) {
                DynamicObject resource = resource(deploy.getDynamicObject("solution"), row.getLong("main_res_id"));
                String type = resource.getString("res_type");
                boolean there = BusinessDataServiceHelper.loadSingle(resource.get("res_id"), type) != null;
                if (!there) {
                    DynamicObject made = BusinessDataServiceHelper.newDynamicObject(type);
                    made.set("id", resource.get("res_id"));
                    made.set("number", resource.get("res_number"));
                    made.set("name", resource.get("res_name"));
                    made.set("enable", true);
                    SaveServiceHelper.save(new DynamicObject[] {made});
                }
                row.set("main_state", there ? "OMITTED" : "SUCCESS");
            }
            job.set("state", "SUCCESS");
            SaveServiceHelper.save(new DynamicObject[] {deploy, job});
        }
    }
}
