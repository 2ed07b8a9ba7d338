/*
 * Runs a repair through a plugin class instantiated by name, then writes the plugin's response
 * into the RepairLog and copies the status onto matching check entries of the migration project.
 * doRepair creates the ICheckRepairPlugin with PluginInstanceUtil, passes it the RepairPluginParam
 * and, on a non-null response, copies counts, status and detail. A null response leaves both the
 * log and the project unchanged. Any exception sets status "B" on both. setUserGuideRepairStatus
 * relies on the project id and repair ids in param, and only logs its own failures.
 */
package kd.imsc.dmw.engine.eas.action.impl.repair;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.PluginInstanceUtil;

/**
 * 插件方式 修复
 */
public class RepairExecPluginImpl implements IRepairExec {
    private static final Log logger = LogFactory.getLog(RepairExecPluginImpl.class);

    private String pluginName;
    private RepairPluginParam param;
    private RepairLog repairLog;

    /**
     * The log belongs to the caller and receives all outcome fields.
     */
    public RepairExecPluginImpl(String pluginName, RepairPluginParam param, RepairLog log) {
        this.pluginName = pluginName;
        this.param = param;
        this.repairLog = log;
    }

    @Override
    public RepairResponse doRepair() {
        // 实例化配置的修复插件
        try {
            // pluginName must name a class that implements ICheckRepairPlugin; otherwise the cast
            // throws and the catch records "B".
            ICheckRepairPlugin repairPlugin = (ICheckRepairPlugin) PluginInstanceUtil.newStrategy(this.pluginName);
            RepairResponse repairResponse = repairPlugin.doExecute(this.param);
            if (repairResponse != null) {
                logger.info("插件修复返回结果为:" + JSONObject.toJSONString(repairResponse));

                repairLog.setValue("successcount", repairResponse.getSuccessCount());
                repairLog.setValue("failcount", repairResponse.getFailCount());
                repairLog.setValue("repairstatus", repairResponse.getStauts());
                repairLog.setLogDetail(repairResponse.getDetail());

                // 修改对应的状态
                setUserGuideRepairStatus(repairResponse.getStauts());
            }
        } catch (Exception e) {
            repairLog.setValue("repairstatus", "B");
            repairLog.setLogDetail(e.getMessage());
            // 修改对应的状态
            setUserGuideRepairStatus("B");
        }

        return null;
    }

    /**
     * 设置对应的状态
     */
    private void setUserGuideRepairStatus(String repairStatus) {
        // Loads the "dmw_project_eas" object by project id, changes matching rows of
        // "checktreeentryentity", and saves the whole project once. Errors are only logged, so a
        // failed status update does not alter what the repair log already holds.
        try {
            // 修复完成后手工设置项目中对应检查项的修复状态
            // 查询项目
            DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(param.getProjectId(), "dmw_project_eas");
            DynamicObjectCollection checkEntryEntity = migrateProject.getDynamicObjectCollection("checktreeentryentity");
            List<Long> repairIds = param.getRepairId();
            for (DynamicObject checkEntry : checkEntryEntity) {
                // Rows whose "repairids" value is not in the list keep their status; for example,
                // repairIds [5, 7] updates only the rows holding 5 or 7.
                Long repairId = checkEntry.getLong("repairids");
                if (repairIds.contains(repairId)) {
                    checkEntry.set("repairstatus", repairStatus);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{migrateProject});
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
}
