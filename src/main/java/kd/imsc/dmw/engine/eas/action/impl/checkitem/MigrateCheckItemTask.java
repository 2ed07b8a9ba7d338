/*
 * Runs one configured check item as a Callable and records its outcome. Unless the shared context
 * is already terminated, it marks the item as started, runs it through a microservice or plugin
 * executor chosen by the item's callmethod field, and then writes the result back. Any exception
 * from starting or running the check is caught and turned into a log carrying the exception text,
 * so the write-back step runs on every path. When the context's project id is 0, no table row is
 * touched and the result goes to the progress controller as JSON. Otherwise the
 * t_dmw_project_eas_check row keyed by project id and check item id gets the status and detail.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem;

import com.alibaba.fastjson.JSON;

import java.sql.Types;
import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.CheckItemExecMicroImpl;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.CheckItemExecPluginImpl;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.ICheckItemExec;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.entity.CheckTaskParam;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 校验数据真实性任务
 *
 */
public class MigrateCheckItemTask implements Callable<CheckItemLog> {

    private static final Log logger = LogFactory.getLog(MigrateCheckItemTask.class);

    private MigrateCheckItemConfig checkItemConfig;

    /**
     * Shared run state that supplies the terminate flag, the project, batch, task and database
     * link ids, and the progress controller.
     */
    private MigrateContext context;

    public MigrateCheckItemTask(MigrateCheckItemConfig checkItemConfig, MigrateContext context) {
        this.checkItemConfig = checkItemConfig;
        this.context = context;
    }

    @Override
    public CheckItemLog call() {
        CheckItemLog checkItemLog;

        try {
            // This is checked before any database write, so a terminated run neither writes status
            // B nor calls an executor; the returned log is built with false and the localized
            // text.
            if (context.isTerminate()) { // 已终止
                String msg = ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]);
                checkItemLog = new CheckItemLog(false, msg);
            } else {
                // 标记为执行中
                updateCheckItemStatus("B", StringUtils.getEmpty());

                // Status B has already been written at this point, so a failure inside doExecute
                // leaves the row at B until updateProjectData overwrites it.
                checkItemLog = this.doExecute();
            }
        } catch (Exception e) {
            logger.error("执行检查项错误,", e);
            // Some exceptions carry no message, so the class name is used instead and the stored
            // detail is never null; for example, a bare NullPointerException is stored as
            // "java.lang.NullPointerException".
            String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            checkItemLog = new CheckItemLog(false, msg);
        }

        // This runs after the terminated branch, the normal branch and any caught exception. If it
        // fails, it throws DmwBizException out of call instead of returning a log.
        this.updateProjectData(checkItemLog);

        // 返回执行结果
        return checkItemLog;
    }

    // 执行处理
    private CheckItemLog doExecute() {
        // This default is returned if the context is terminated between the check in call and this
        // method: a log built with false and an empty message.
        CheckItemLog checkItemLog = new CheckItemLog(false, StringUtils.getEmpty());

        if (!context.isTerminate()) {
            String callMethod = checkItemConfig.getObj().getString("callmethod");
            // A callmethod of "B" selects the microservice executor; any other value, including
            // null, falls through to the plugin executor.
            if ("B".equals(callMethod)) {
                // 调用微服务
                CheckTaskParam checkTaskParam = new CheckTaskParam();
                checkTaskParam.setBatch(context.getBatch());
                checkTaskParam.setDbLinkId(context.getDbLinkId());
                checkTaskParam.setProjectId(context.getProjectId());
                checkTaskParam.setTaskId(context.getTaskId());

                ICheckItemExec exec = new CheckItemExecMicroImpl(checkItemConfig, checkTaskParam);
                checkItemLog = exec.doCheck();
            } else {
                // The plugin receives only the database link id, while the plugin class name comes
                // from the check item config.
                CheckItemPluginParam param = new CheckItemPluginParam();
                param.setDbLinkId(context.getDbLinkId());
                ICheckItemExec exec = new CheckItemExecPluginImpl(checkItemConfig.getPlugin(), param);

                checkItemLog = exec.doCheck();
            }
        }

        return checkItemLog;
    }

    private void updateProjectData(CheckItemLog checkItemLog) {
        try {
            String checkResultResponse = JSON.toJSONString(checkItemLog);
            // A project id of 0 means there is no project row to update, and updateCheckItemStatus
            // also returns early for 0. The whole log is fed back as JSON under the key
            // checkResultResponse.
            if (context.getProjectId() == 0) {
                context.getProgressController().feedbackCustData("checkResultResponse", checkResultResponse);
            } else {
                // 更新真实数据检查任务状态
                if (checkItemLog.isSuccess()) {
                    // On success, only the status (D), an empty detail and a fresh fchecktime are
                    // written; the JSON response is not stored.
                    updateCheckItemStatus("D", StringUtils.getEmpty());
                } else {
                    // 更新真实数据结果
                    String sql = "update t_dmw_project_eas_check set fcheckstatus = ?,fcheckdetail = ?, fcheckdetail_tag = ?, fcheckresultresponse_tag = ? where fid = ? and fcheckitem = ?";// 更新状态
                    // Empty sub-validation info is replaced by a single space before it is written
                    // to fcheckdetail.
                    String subValidate = StringUtil.isEmpty(checkItemLog.getSubValidateInfo()) ? " " : checkItemLog.getSubValidateInfo();
                    DB.execute(DBRoute.of("imsc"), sql,
                            // 参数
                            new Object[] { new SqlParameter(":fcheckstatus", Types.VARCHAR, "C"),
                                    new SqlParameter(":fcheckdetail", Types.VARCHAR, subValidate),
                                    new SqlParameter(":fcheckdetail_tag", Types.VARCHAR, checkItemLog.getValidateInfo()),
                                    new SqlParameter(":fcheckresultresponse_tag", Types.VARCHAR, checkResultResponse),
                                    new SqlParameter(":fid", Types.BIGINT, context.getProjectId()),
                                    new SqlParameter(":fcheckitem", Types.BIGINT, checkItemConfig.getObjId()) });
                }
            }
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("执行检查项脚本更新异常：", "MigrateCheckItemTask_0", "imsc-dmw-platform", new Object[0]);
            logger.error(errMsg, e);
            // The row is marked C with the localized prefix plus the cause's message, and the
            // exception is then rethrown so the caller of call sees it.
            updateCheckItemStatus("C", errMsg + e.getMessage());
            throw new DmwBizException(errMsg, e);
        }
    }

    /**
     * 更新真实数据检查任务状态
     *
     */
    private void updateCheckItemStatus(String status, String msg) {
        // With no project row there is nothing to update, so this also skips the status B write
        // made at the start of call.
        if (context.getProjectId() == 0) {
            return;
        }
        // 超过长度则截取
        String errorMsg = StringUtil.subDataDeal(msg, 255);

        // 更新真实数据结果
        String sql =
                "update t_dmw_project_eas_check set fcheckstatus = ?,fchecktime = ?,fcheckdetail = ?,fcheckdetail_tag = ? where fid = ? and fcheckitem = ?";// 更新状态
        DB.execute(DBRoute.of("imsc"), sql,
                // 参数
                new Object[] { new SqlParameter(":fcheckstatus", Types.VARCHAR, status),
                        new SqlParameter(":fchecktime", Types.DATE, new Date()),
                        new SqlParameter(":fcheckdetail", Types.VARCHAR, errorMsg),
                        new SqlParameter(":fcheckdetail_tag", Types.VARCHAR, msg),
                        new SqlParameter(":fid", Types.BIGINT, context.getProjectId()),
                        new SqlParameter(":fcheckitem", Types.BIGINT, checkItemConfig.getObjId()) });
    }
}
