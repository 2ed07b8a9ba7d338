/*
 * Starts and inspects the background jobs of a multi-object import through the platform schedule
 * service. buildAndCommitJobFormInfo packs the job description into a modal progress form rather
 * than submitting it here. getImportResultByTaskId reads the task's custom data back into an
 * ImportTotalResult. stopTaskById stops a running job.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.consts.TaskConstant;
import kd.imsc.dmw.engine.multiimport.MultiImportServiceTaskImpl;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.ImportTotalResult;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.multiimport.task.MergeImportTaskClick;

/**
 * 多实体导入后台任务的调度与结果读取
 */
public class ImportServiceManagerHelper {

    /**
     * Static helpers only; no instances.
     */
    private ImportServiceManagerHelper() {
    }

    /**
     * 构建导入任务的后台作业，打开导入进度界面，由进度界面下载附件并提交作业
     *
     * @param clickClassName 后台任务点击类，为空时为 {@link MergeImportTaskClick}
     */
    public static void buildAndCommitJobFormInfo(IFormView view, long taskId, String appId, String entityNumber, String taskClassName,
                                                 String clickClassName, Map<String, Object> params, CloseCallBack closeCallBack) {
        // The same localized name serves as both the job name and the form caption.
        String jobName = ResManager.loadKDString("多对象导入", "ImportServiceManagerHelper_0", "imsc-dmw-platform");
        JobInfo jobInfo = ScheduleHelper.getJobInfo(jobName, taskClassName, appId, params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobName);
        // A null click class falls back to MergeImportTaskClick.
        jobFormInfo.setClickClassName(clickClassName == null ? MergeImportTaskClick.class.getName() : clickClassName);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setParentPageId(view.getPageId());
        // The callback is set on both the job info and the show parameter, so it is passed along
        // with the job description and with the opened form.
        jobFormInfo.setCloseCallBack(closeCallBack);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TaskConstant.ImpServiceProgress.FORMID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job info is passed as JSON under "im_j_i" with the import task id under "im_t_id",
        // the same key buildExecParams uses, so the progress form can rebuild the job.
        showParameter.setCustomParam("im_j_i", SerializationUtils.toJsonString(jobFormInfo));
        showParameter.setCustomParam("im_t_id", taskId);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    public static TaskInfo getTaskInfoById(String serviceId) {
        return ScheduleServiceHelper.queryTask(serviceId);
    }

    /**
     * 任务自定义数据：FCODE 为状态码（无数据时为 0），MSG 为信息，其余为各业务对象的导入结果
     */
    public static ImportTotalResult getImportResultByTaskId(String serviceId) {
        // Every key except FCODE and MSG is treated as one business object's result.
        Map<String, Object> data = ScheduleHelper.getTaskCustomData(ScheduleServiceHelper.queryTask(serviceId));
        Map<String, ImportSimpleResult> importMap = new HashMap<>(data.size());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!MultiImportServiceTaskImpl.FCODE.equals(entry.getKey()) && !MultiImportServiceTaskImpl.MSG.equals(entry.getKey())) {
                // Each value is written to JSON and parsed back, so whatever map-like form the
                // custom data holds becomes a typed ImportSimpleResult.
                importMap.put(entry.getKey(), JSON.parseObject(JSON.toJSONString(entry.getValue()), ImportSimpleResult.class));
            }
        }
        Object code = data.get(MultiImportServiceTaskImpl.FCODE);
        // A missing FCODE gives code 0, and any Number is narrowed to int, for example 5000L
        // becomes 5000. MSG is cast to String and stays null when absent.
        return new ImportTotalResult(code == null ? 0 : ((Number) code).intValue(), (String) data.get(MultiImportServiceTaskImpl.MSG), importMap);
    }

    /**
     * Stops the schedule task whose id was written back to the import task's serviceid.
     */
    public static void stopTaskById(String serviceId) {
        ScheduleServiceHelper.stopTask(serviceId);
    }
}
