/*
 * Runs the repair steps configured for the requested repair entries and records the outcome in the
 * context's repair log. doExec locks on the repair id and calls doRepair. doRepair queries the
 * matching check item rows, runs each through a microservice or plugin executor, reports status,
 * log text and log id to the parent progress, and saves the log. Failures are caught and written
 * to the log instead of being rethrown, so they never trigger exec's error feedback.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.repair.IRepairExec;
import kd.imsc.dmw.engine.eas.action.impl.repair.RepairExecMicroImpl;
import kd.imsc.dmw.engine.eas.action.impl.repair.RepairExecPluginImpl;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.param.RepairRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @Description 执行修复的具体类,迁移修复
 **/
public class MigrateRepairAction extends AbstractMigrateAction {

    private RepairRequestParam requestParam;

    public MigrateRepairAction(MigrateContext executeContext, RepairRequestParam requestParam,
                               ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
    }

    @Override
    public void doExec() {
        // 加锁，同一修复项的修复任务不并发
        try (BizLocker locker = BizLocker.create().doLock(requestParam.getMigrateCheckRepair())) {
            doRepair();
        }
    }

    private void doRepair() {
        RepairLog repairLog = null;
        try {
            // The repair log is fetched only after the query, so if the query throws, the catch
            // below has no log to update.
            DynamicObjectCollection repairEntries = getRepairConfMap();
            repairLog = getExecuteContext().getRepairLog();
            for (DynamicObject repair : repairEntries) {

                // Method A selects the microservice executor; any other value, including an empty
                // one, uses the plugin named in repairplugin.
                String repairMethod = repair.getString("entryentity.repairmethod");
                if ("A".equals(repairMethod)) {
                    // 微服务
                    IRepairExec repairExec = new RepairExecMicroImpl(requestParam.getMigrateDataLink(), repair, repairLog);
                    repairExec.doRepair();
                } else {
                    // 插件
                    RepairPluginParam param = new RepairPluginParam();
                    param.setDbLinkId(requestParam.getMigrateDataLink());
                    param.setProjectId(super.getExecuteContext().getProjectId());
                    param.setRepairId(requestParam.getMigrateCheckRepair());
                    param.setCheckItemLog(requestParam.getCheckItemLog());
                    IRepairExec repairExec = new RepairExecPluginImpl(repair.getString("entryentity.repairplugin"),
                            param, repairLog);
                    repairExec.doRepair();
                }
            }
            // Runs only after every row was repaired without an exception; the response values are
            // sent before the log is saved.
            addResponseParam();
            repairLog.saveLog();

        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("修复数据出错：", "MigrateRepairAction_0", "imsc-dmw-platform", new Object[0]);
            log.error(errMsg, e);

            // Marks the log status B and stores the localized prefix plus the exception message
            // before saving; the exception is not propagated.
            if (repairLog != null) {
                repairLog.setStatus("B");
                repairLog.setLogDetail(errMsg + e.getMessage());
                repairLog.saveLog();
            }
        }
    }

    // 同步接口返回（修复）
    private void addResponseParam() {
        // Builds the synchronous response; note that the log's repairlog_tag value is returned
        // under the key repairlog.
        Map<String, Object> repairResponseData = new HashMap<>(8);//$NON-NLS-1$
        repairResponseData.put("repairstatus",
                getExecuteContext().getRepairLog().getValue("repairstatus"));//$NON-NLS-1$
        repairResponseData.put("repairlog",
                getExecuteContext().getRepairLog().getValue("repairlog_tag"));

        repairResponseData.put("repairlogid",
                getExecuteContext().getRepairLog().getValue("id"));
        getProgress().getParentProgress().feedbackCustData(repairResponseData);
    }

    private DynamicObjectCollection getRepairConfMap() {
        // Matches on entry id, so each row is one repair entry together with its parent check item
        // id.
        QFilter qFilter = new QFilter("entryentity.id", "in", requestParam.getMigrateCheckRepair());
        DynamicObjectCollection query = QueryServiceHelper
                .query("dmw_checkitem_eas",
                        "id,entryentity.id,entryentity.repairmethod,entryentity.checkrepairtype," +
                                "entryentity.repairplugin,entryentity.repairillust," +
                                "entryentity.repairmicro",
                        qFilter.toArray());

        // Every row writes into the same context repair log, so with several rows the last row's
        // values remain.
        for (DynamicObject check : query) {
            RepairLog repairLog = getExecuteContext().getRepairLog();
            repairLog.setValue("checkitem", check.get("id"));
            repairLog.setValue("repairtype", check.get("entryentity.checkrepairtype"));
            repairLog.setValue("repairillust", check.get("entryentity.repairillust"));
            repairLog.setValue("repairplugin", check.get("entryentity.repairplugin"));
            repairLog.setValue("migrateproject", getExecuteContext().getProjectId());
            repairLog.setValue("checkstatus", requestParam.getCheckStatus());
            String checkDetail = requestParam.getCheckDetail();
            // checkdetail gets the detail passed through StringUtil.subDataDeal with 50, while
            // checkdetail_tag keeps the full text.
            repairLog.setValue("checkdetail", StringUtil.subDataDeal(checkDetail, 50));
            repairLog.setValue("checkdetail_tag", checkDetail);
        }
        return query;
    }
}
