/*
 * Builds and saves a task execution report record of type dmw_task_excute_report from an import
 * task's basic information and its per-entity results. save calls transExcuteReport, which fills
 * the header through setHeadInfo and adds one detail row per result entry through setEntryEntity
 * and setEntryDetails. It then sums the rows' success and failure counts into the header totals.
 * An empty basic-info map or results map makes the build return null, which save turns into a
 * KDBizException before anything is saved.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.enums.ImpFailCodeEnum;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.TimeUtils;

/**
 * 任务执行报告编写.
 */
public class TaskExcuteReportHelper {

    /**
     * Private constructor keeps the helper static-only.
     */
    private TaskExcuteReportHelper() {

    }

    /**
     * 保存报告.
     *
     * @param basicInfo      基础信息
     * @param excuteResults  子包执行结果
     * @return DynamicObject
     */
    public static DynamicObject save(Map<String, Object> basicInfo,
                                      Map<String, Object> excuteResults) {
        // Null here means one of the two maps was null or empty.
        DynamicObject dynamicObject = transExcuteReport(basicInfo, excuteResults);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("构建任务执行报告数据包失败。", "TaskExcuteReportHelper_0", "imsc-dmw-platform", new Object[0]));
        } else {
            // Saved through the save operation on the report entity; the same object that was
            // built is returned to the caller.
            SaveServiceHelper.saveOperate("dmw_task_excute_report", new DynamicObject[]{dynamicObject}, OperateOption.create());
        }
        return dynamicObject;
    }

    private static DynamicObject transExcuteReport(Map<String, Object> basicInfo, Map<String, Object> excuteResults) {
        if (ObjectUtils.isEmpty(basicInfo) || ObjectUtils.isEmpty(excuteResults)) {
            return null;
        }
        DynamicObject data = DynamicObjectUtils.buildDynamicObject("dmw_task_excute_report");

        // 表头基础信息设置
        setHeadInfo(data, basicInfo);

        // 表体
        DynamicObjectCollection collection = data.getDynamicObjectCollection("task_details");
        setEntryEntity(collection, excuteResults);

        // Header totals are summed from the detail rows rather than taken from the input, so they
        // agree with the rows. Example: rows with successcnt 7 and 10 and failcnt 3 and 0 give
        // totalsuccesscnt 17 and totalfailcnt 3.
        int totalSuccessCnt = 0;
        int totalFailCnt = 0;
        for (DynamicObject dynamicObject : collection) {
            // Each count is read only when the row type has that property.
            if (dynamicObject.containsProperty("successcnt")) {
                totalSuccessCnt += dynamicObject.getInt("successcnt");
            }
            if (dynamicObject.containsProperty("failcnt")) {
                totalFailCnt += dynamicObject.getInt("failcnt");
            }
        }
        // 设置成功总数
        data.set("totalsuccesscnt", totalSuccessCnt);
        // 设置失败总数
        data.set("totalfailcnt", totalFailCnt);
        return data;
    }

    private static void setHeadInfo(DynamicObject data, Map<String, Object> basicInfo) {
        if (data == null || ObjectUtils.isEmpty(basicInfo)) {
            return;
        }
        // 编号
        String number = DynamicObjectUtils.autoNumber(data, "dmw_task_excute_report", null);
        data.set("billno", number);
        // 任务号
        Object importTaskId = basicInfo.get("im_t_id");
        // The task id is the only mandatory header value; status and the two times are copied only
        // when present.
        if (importTaskId == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到任务ID，无法生成任务执行报告。", "TaskExcuteReportHelper_1", "imsc-dmw-platform", new Object[0]));
        }
        data.set("taskno", importTaskId);
        Object impStatus = basicInfo.get("impstatus");
        if (impStatus != null) {
            // 任务状态
            data.set("impstatus", impStatus);
        }
        // 创建人
        data.set("creator", UserServiceHelper.getCurrentUserId());
        // 开始时间
        Object impDateTime = basicInfo.get("impdatetime");
        if (impDateTime != null) {
            data.set("impdatetime", impDateTime);
        }
        // 结束时间
        Object impEndTime = basicInfo.get("endtime");
        if (impEndTime != null) {
            data.set("endtime", impEndTime);
        }
        // 耗时
        String duration = TimeUtils.duration(impDateTime, impEndTime);
        data.set("duration", duration);
    }

    private static void setEntryEntity(DynamicObjectCollection collection, Map<String, Object> excuteResults) {
        if (collection == null || ObjectUtils.isEmpty(excuteResults)) {
            return;
        }

        for (Map.Entry<String, Object> entry : excuteResults.entrySet()) {
            String entityId = entry.getKey();
            // FCODE and MSG are not entity results; every other value is cast to
            // ImportSimpleResult, and a value of another type would throw ClassCastException.
            if ("FCODE".equals(entityId) || "MSG".equals(entityId)) {
                continue;
            }

            ImportSimpleResult value = (ImportSimpleResult) entry.getValue();

            // The row is appended before it is filled, so if setEntryDetails returns early on a
            // null result the row stays in the collection unfilled.
            DynamicObject dynamicObject = collection.addNew();
            setEntryDetails(dynamicObject, value, entityId);
        }
    }

    /**
     * 任务执行细节.
     *
     * @param dynamicObject 数据包
     * @param excuteResult  执行结果
     * @param entityId      实体
     */
    private static void setEntryDetails(DynamicObject dynamicObject,
                                        ImportSimpleResult excuteResult,
                                        String entityId) {
        if (dynamicObject == null || excuteResult == null || StringUtils.isEmpty(entityId)) {
            return;
        }
        // Status starts as B and becomes A only when the fail code is SUCCESS, at least one record
        // was processed and none failed. Example: total 10 and fail 0 give A; total 10 and fail 3
        // give B; total 0 gives B even with SUCCESS.
        String status = "B"; // 失败
        if (excuteResult.getFailCode() == ImpFailCodeEnum.SUCCESS && (excuteResult.getTotal() > 0) && (excuteResult.getFail() <= 0)) {
            status = "A"; // 成功
        }
        // 执行状态
        dynamicObject.set("execstatus", status);
        // 实体编码
        dynamicObject.set("billentityno", entityId);
        // 实体名称
        dynamicObject.set("entityname", excuteResult.getFormName());
        // 开始时间
        dynamicObject.set("start", excuteResult.getStartTime());
        // 结束时间
        dynamicObject.set("end", excuteResult.getEndTime());
        // 成功总数
        dynamicObject.set("successcnt", excuteResult.getTotal() - excuteResult.getFail());
        // 失败总数
        dynamicObject.set("failcnt", excuteResult.getFail());
        // 总数
        dynamicObject.set("cnt", excuteResult.getTotal());
        // 导入日志id
        dynamicObject.set("implog", excuteResult.getLogId());
        // 失败原因
        dynamicObject.set("failreason", excuteResult.getMsg());
    }
}
