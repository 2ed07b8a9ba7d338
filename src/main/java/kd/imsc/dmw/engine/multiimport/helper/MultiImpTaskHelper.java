/*
 * Reads and writes multi-object import tasks (dmw_imptask) and their entry rows, one per target
 * form. buildExecParams turns entries into job parameters. executeTasks marks the chosen entries
 * as executing. Import threads report back through updateEntryExecuteResult, and failure or
 * termination paths mark unfinished entries failed and recompute the task status. Each write
 * reloads the task by id before saving. updateEntryExecuteResult, updateExecuteResult and
 * failEntries are static synchronized on the same class lock, so these reload-and-save cycles do
 * not interleave within one JVM.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskDetailExecResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskExecResult;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * 多对象导入任务（dmw_imptask）的读写
 */
public class MultiImpTaskHelper {

    /**
     * Entity number used for every load, save and attachment lookup here.
     */
    private static final String ENTITY = "dmw_imptask";

    private MultiImpTaskHelper() {
    }

    /**
     * 任务执行参数：任务ID（im_t_id）与各分录的导入配置（std_im_t_t），按目标对象的引入编码分组
     */
    public static Map<String, Object> buildExecParams(long taskId, DynamicObjectCollection entries) {
        // Only the install info is filled; file directory, file name and total stay unset here.
        List<SubDataConfigureInfo> infoList = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            SubDataInstallInfo installInfo = new SubDataInstallInfo();
            installInfo.setCode(DynamicObjectUtils.getString(entry, "billentity.importcode"));
            installInfo.setFormId(DynamicObjectUtils.getString(entry, "billentity.target_formid"));
            installInfo.setName(DynamicObjectUtils.getString(entry, "billentity.name"));
            installInfo.setFileUrl(entry.getString("impfile"));
            installInfo.setKeyFields(entry.getString("replacekeyfield"));
            installInfo.setDataImportType(entry.getString("importtype"));
            SubDataConfigureInfo info = new SubDataConfigureInfo();
            info.setInstallInfo(installInfo);
            infoList.add(info);
        }
        // Exactly two keys: the task id, and the JSON array of configure infos.
        Map<String, Object> params = new HashMap<>(4);
        params.put("im_t_id", taskId);
        params.put("std_im_t_t", JSON.toJSONString(infoList));
        return params;
    }

    /**
     * 操作参数中的缓存值，没有时为空对象
     */
    public static <T> T deserializeOpCacheValue(OperateOption option, String key, Class<T> type) {
        // A null option or missing key parses "{}", so the caller gets a default-valued object of
        // the type rather than null.
        String value = option == null ? null : option.getVariableValue(key);
        return SerializationUtils.fromJsonString(value == null ? "{}" : value, type);
    }

    /**
     * 执行任务：待执行分录置为执行中，清空上次的结果，由进度界面提交后台导入
     */
    public static OperationResult executeTasks(DynamicObject[] tasks, Map<String, List<String>> recordIds) {
        OperationResult result = new OperationResult();
        for (DynamicObject task : tasks) {
            // Reloads the task so the save writes current stored data rather than the possibly
            // stale object passed in.
            DynamicObject fresh = getTaskById(task.getLong("id"));
            // recordIds must hold a list for every task's id as a string; the list names which
            // target forms to run.
            List<String> formIds = recordIds.get(task.getString("id"));
            for (DynamicObject entry : fresh.getDynamicObjectCollection("entryentity")) {
                if (formIds.contains(DynamicObjectUtils.getString(entry, "billentity.target_formid"))) {
                    // Resets the previous result: counts 0, log id 0 and an empty failure reason.
                    setEntryResult(entry, MultiImpTaskEntryStatusEnum.EXECUTING, 0, 0, null, "");
                }
            }
            // The task header is set to executing even if no entry matched.
            fresh.set("impstatus", MultiImpTaskStatusEnum.EXECUTING.getStatus());
            SaveServiceHelper.save(new DynamicObject[] {fresh});
            // Every task is reported as success; the save outcome is not inspected.
            result.getSuccessPkIds().add(fresh.getPkValue());
        }
        return result;
    }

    public static DynamicObject getTaskById(Long taskId) {
        // A missing task gives null rather than an empty value.
        DynamicObject[] tasks = getTaskByIds(List.of(taskId));
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * Loads one row per id and skips ids with no row, so the array can be shorter than the input.
     * It keeps the input order.
     */
    public static DynamicObject[] getTaskByIds(List<Long> taskIds) {
        List<DynamicObject> tasks = new ArrayList<>(taskIds.size());
        for (Long id : taskIds) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {new QFilter("id", "=", id)});
            if (task != null) {
                tasks.add(task);
            }
        }
        return tasks.toArray(new DynamicObject[0]);
    }

    /**
     * 目标单据为 formId 的任务分录
     */
    public static DynamicObject getEntryByNumber(long taskId, String formId) {
        DynamicObject task = getTaskById(taskId);
        // Null when the task does not exist or no entry targets formId.
        return task == null ? null : findEntry(task, formId);
    }

    /**
     * 任务数据文件附件（name、url），没有时为 null
     */
    public static Map<String, Object> getTaskAttachment(long taskId, String panelKey) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(ENTITY, taskId, panelKey);
        // Only the first attachment of the panel is returned.
        return attachments == null || attachments.isEmpty() ? null : attachments.get(0);
    }

    /**
     * Stores the schedule service id so terminateTasks can later stop the job. The task must
     * exist.
     */
    public static void importServiceIdWriteBack(long taskId, String serviceId) {
        DynamicObject task = getTaskById(taskId);
        task.set("serviceid", serviceId);
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /**
     * 导入开始前失败（附件、下载或任务异常）：这些业务对象执行失败
     */
    public static void failTaskByEntityBeforeImport(long taskId, List<String> formIds) {
        // Entries already successful keep their status, because failEntries skips them.
        failEntries(taskId, formIds, ResManager.loadKDString("任务执行失败，业务对象未导入。", "MultiImpTaskHelper_0", "imsc-dmw-platform"));
    }

    /**
     * 用户终止任务：未成功的业务对象执行失败
     */
    public static void failTaskWhenServiceTerminated(long taskId, List<String> formIds) {
        failEntries(taskId, formIds, ResManager.loadKDString("任务已被终止。", "MultiImpTaskHelper_1", "imsc-dmw-platform"));
    }

    /**
     * 终止任务：停止后台导入，未成功的分录执行失败
     */
    public static OperationResult terminateTasks(DynamicObject[] tasks) {
        OperationResult result = new OperationResult();
        for (DynamicObject task : tasks) {
            // Stops the job first, then marks every non-successful entry failed with the
            // terminated reason and recomputes the header status.
            ImportServiceManagerHelper.stopTaskById(task.getString("serviceid"));
            List<String> formIds = new ArrayList<>();
            for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
                formIds.add(DynamicObjectUtils.getString(entry, "billentity.target_formid"));
            }
            failTaskWhenServiceTerminated(task.getLong("id"), formIds);
            result.getSuccessPkIds().add(task.getPkValue());
        }
        return result;
    }

    /**
     * 任务状态：全部成功为成功，有执行中为执行中，有失败为失败，否则为暂存
     */
    public static String getTaskStatusByEntryStatus(DynamicObject task) {
        // Precedence: any executing entry wins at once, then any failure, then all-successful. For
        // example C,D,B gives B, C,D gives D, C,A gives A (save), and C,C gives C.
        boolean allSuccess = true;
        boolean fail = false;
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            String status = entry.getString("execstatus");
            if (MultiImpTaskEntryStatusEnum.EXECUTING.getStatus().equals(status)) {
                return MultiImpTaskStatusEnum.EXECUTING.getStatus();
            }
            fail = fail || MultiImpTaskEntryStatusEnum.FAIL.getStatus().equals(status);
            allSuccess = allSuccess && MultiImpTaskEntryStatusEnum.SUCCESS.getStatus().equals(status);
        }
        if (fail) {
            return MultiImpTaskStatusEnum.FAIL.getStatus();
        }
        // The empty check is needed because allSuccess stays true when there are no entries; an
        // empty task gives save.
        return allSuccess && !task.getDynamicObjectCollection("entryentity").isEmpty() ? MultiImpTaskStatusEnum.SUCCESS.getStatus()
                : MultiImpTaskStatusEnum.SAVE.getStatus();
    }

    /**
     * 写入分录执行结果；各业务对象的导入线程并发写同一任务，逐个写入
     */
    public static synchronized void updateEntryExecuteResult(MultiImpTaskExecResult execResult) {
        // Same class lock as updateExecuteResult; the nested call re-enters it.
        updateExecuteResult(execResult);
    }

    public static synchronized void updateExecuteResult(MultiImpTaskExecResult execResult) {
        // Results whose entity number matches no entry's target form are skipped. Only entry
        // fields change; impstatus is not recomputed here.
        DynamicObject task = getTaskById(execResult.getTaskId());
        for (MultiImpTaskDetailExecResult detail : execResult.getDetailResults()) {
            DynamicObject entry = findEntry(task, detail.getEntityNumber());
            if (entry != null) {
                setEntryResult(entry, detail.getStatus(), detail.getCount(), detail.getFailCount(), detail.getLogId(), detail.getFailReason());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /**
     * Only entries in formIds that are not yet successful become failed. The header status is then
     * derived from all entries via getTaskStatusByEntryStatus.
     */
    private static synchronized void failEntries(long taskId, List<String> formIds, String reason) {
        DynamicObject task = getTaskById(taskId);
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            if (formIds.contains(DynamicObjectUtils.getString(entry, "billentity.target_formid"))
                    && !MultiImpTaskEntryStatusEnum.SUCCESS.getStatus().equals(entry.getString("execstatus"))) {
                entry.set("execstatus", MultiImpTaskEntryStatusEnum.FAIL.getStatus());
                entry.set("failreason", reason);
            }
        }
        task.set("impstatus", getTaskStatusByEntryStatus(task));
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    private static DynamicObject findEntry(DynamicObject task, String formId) {
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            // A null formId matches nothing. With duplicate target forms, the first entry wins.
            if (formId != null && formId.equals(DynamicObjectUtils.getString(entry, "billentity.target_formid"))) {
                return entry;
            }
        }
        return null;
    }

    private static void setEntryResult(DynamicObject entry, MultiImpTaskEntryStatusEnum status, int count, int failCount, Object logId, String reason) {
        entry.set("execstatus", status.getStatus());
        entry.set("cnt", count);
        entry.set("failcnt", failCount);
        // logId is parsed from its text, so 123 or "123" gives 123L, null gives 0, and a
        // non-numeric text throws NumberFormatException.
        entry.set("faillogid", logId == null ? 0L : Long.parseLong(logId.toString()));
        entry.set("failreason", reason);
    }
}
