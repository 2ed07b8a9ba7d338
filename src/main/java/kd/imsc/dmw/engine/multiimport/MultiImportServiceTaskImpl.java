/*
 * Runs a multi-entity Excel import as a scheduled background task. It first checks the parameters,
 * the import task record and the downloaded file, and stops early with an error code in the custom
 * data if any of these is missing. It then builds a sheet mapping for each entity configuration
 * and reads the file once. The configurations are grouped by install code and the groups run in
 * sorted order, with each group's entities imported in parallel on a shared pool. After the run it
 * records entities that never ran, saves an execution report, updates the task status and the
 * linked data collection report, and deletes the file.
 */
package kd.imsc.dmw.engine.multiimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.helper.ExcelConvertHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.helper.TaskExcuteReportHelper;
import kd.imsc.dmw.engine.multiimport.model.AllEntityDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldMappingInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelSheetMappingModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.SheetDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.StdTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskDetailExecResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskExecResult;
import kd.imsc.dmw.enums.ImpFailCodeEnum;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.StdTemplateReadHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 多实体导入 后台服务
 */
public class MultiImportServiceTaskImpl extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MultiImportServiceTaskImpl.class);

    public static final String FCODE = "FCODE";
    public static final String MSG = "MSG";
    public static final int TASK_CODE_ERROR = -1;
    public static final int TASK_CODE_DOWNLOAD = 100;
    public static final int TASK_CODE_DOWNLOAD_ERROR = 102;
    public static final int TASK_IMPORT_START = 200;

    /**
     * Static, so every execution of this task class submits its imports to the same pool.
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool(MultiImportServiceTaskImpl.class.getSimpleName(), 4, 8);

    @Override
    public MessageHandler getMessageHandle(){
        return super.getMessageHandle();
    }

    /**
     * 运行任务
     *
     * @param requestContext 租户等信息
     * @param params         从调度入参
     * @throws KDException KDException
     */
    @Override
    public void execute(RequestContext requestContext,
                        Map<String, Object> params) throws KDException {

        // Used both for the elapsed-time logs and as the report's import time.
        long startTime = System.currentTimeMillis();

        logger.info("TaskId {} Start Service Lang {}",this.taskId, Lang.get());
        Map<String, Object> importMap = new HashMap<>(16);

        // Each check below reports the error code and message through the same importMap and
        // returns. These returns come before the try/finally, so no file exists yet that would
        // need deleting.
        if (params == null || params.isEmpty()) {
            logger.info("params is null");
            importMap.put(FCODE, TASK_CODE_ERROR);
            importMap.put(MSG, "params is null");

            feedbackCustomdata(importMap);
            checkIsStop();
            return ;
        }
        logger.info("params {}",JSON.toJSONString(params));
        // Holds a JSON array of SubDataConfigureInfo. It is cast to String when it is parsed
        // further down.
        Object dataObj = params.get("std_im_t_t");
        if (dataObj == null) {
            logger.info("dataObj is null");
            importMap.put(FCODE, TASK_CODE_ERROR);
            importMap.put(MSG, "dataObj is null");

            feedbackCustomdata(importMap);
            checkIsStop();
            return ;
        }

        String fileStr = (String)params.get("im_f_i");
        if (StringUtils.isEmpty(fileStr)) {
            logger.info("fileStr is null");
            importMap.put(FCODE, TASK_CODE_ERROR);
            importMap.put(MSG, "fileStr is null");

            feedbackCustomdata(importMap);
            checkIsStop();
            return;
        }

        List<SubDataConfigureInfo> infoList = JSON.parseArray((String)dataObj, SubDataConfigureInfo.class);
        if (infoList == null || infoList.isEmpty()) {
            importMap.put(FCODE, TASK_CODE_ERROR);
            importMap.put(MSG, "infoList is null");

            feedbackCustomdata(importMap);
            checkIsStop();
            return ;
        }

        // The task record loaded here supplies both the entry entities used for sheet mapping and
        // the modelinfo_tag read-control JSON.
        Long importTaskId = (Long)params.get("im_t_id");
        DynamicObject taskObj = MultiImpTaskHelper.getTaskById(importTaskId);
        if (taskObj == null) {
            importMap.put(FCODE, TASK_CODE_ERROR);
            importMap.put(MSG, "taskObj is null");

            feedbackCustomdata(importMap);
            checkIsStop();
            return ;
        }

        File file = null;
        JSONObject fileInfoObj = JSON.parseObject(fileStr);

        // A download exception is only logged. The null/exists check below turns it into
        // TASK_CODE_DOWNLOAD_ERROR. FCODE is set to TASK_CODE_DOWNLOAD first, so the custom data
        // shows the download stage while it runs.
        try {
            importMap.put(FCODE, TASK_CODE_DOWNLOAD);
            feedbackCustomdata(importMap);
            long t = System.currentTimeMillis();
            file = MultiImpAttachmentHelper.downloadFile(fileInfoObj.getString("url"), fileInfoObj.getString("name"),
                    fileInfoObj.getString("format"));
            logger.info("MultiImpAttachmentHelper.downloadFile:"+(System.currentTimeMillis() - t));
        } catch (Exception e) {
            logger.error(e);
        }
        if (file == null || !file.exists()) {
            logger.info("file is not exist!");
            importMap.put(FCODE, TASK_CODE_DOWNLOAD_ERROR);
            importMap.put(MSG, "file is not exist!");

            feedbackCustomdata(importMap);
            checkIsStop();
            return ;
        }

        // The finally of this try deletes the downloaded file whether the import completes or
        // throws.
        try {

            int totalTargetSize = infoList.size();
            int finishSize = 0;

            // This single parsed model is passed to every sheet mapping and to every import
            // callable.
            ImportTemplateReadInfoModel infoModel = JSON.parseObject(taskObj.getString("modelinfo_tag"),
                    ImportTemplateReadInfoModel.class);

            // 状态修改为已开始
            importMap.put(FCODE, TASK_IMPORT_START);
            // The same importMap later also stores one result per formId, so the custom data
            // carries the stage code and the per-entity results together.
            feedbackCustomdata(importMap);
            // 按照 实体流程节点计划 指定的 分组code 进行循环
            Map<String, List<SubDataConfigureInfo>> codeGroupMap = new HashMap<>(4);
            // 先收集各实体的sheet映射，再从excel里面统一读一次内容
            List<ExcelSheetMappingModel> sheetMappingList = new ArrayList<>(16);
            // Configurations are grouped by install code for ordered execution. A sheet mapping is
            // collected for each one that can be built; an entity without one fails on its own.
            for (SubDataConfigureInfo info : infoList) {

                String code = info.getInstallInfo().getCode();

                List<SubDataConfigureInfo> codeList = codeGroupMap.getOrDefault(code, new ArrayList<>());

                codeList.add(info);

                codeGroupMap.put(code, codeList);

                ExcelSheetMappingModel sheetMappingInfo = createExcelSheetMappingModel(taskObj, info, infoModel);
                if (sheetMappingInfo != null) {
                    sheetMappingList.add(sheetMappingInfo);
                }

            }
            // Reading all mappings in one pass means the file is opened once, not once per entity.
            AllEntityDataInfoModel allEntityDataInfo = ImportExcelReadHelper.batchReadRowContentByFile(file, sheetMappingList);

            logger.info("ImportExcelReadHelper.batchReadRowContentByFile end:" + (System.currentTimeMillis() - startTime));
            // The codes are sorted as strings, so "10" runs before "9".
            List<String> codeList = codeGroupMap.keySet().stream().sorted(String::compareTo).collect(Collectors.toList());
            // The status stays "A" until an import throws or a returned result is not SUCCESS, and
            // then becomes "B".
            String status = "A";
            // Within a group, every import is submitted before any result is awaited, so the
            // group's entities run concurrently. The groups themselves run strictly one after
            // another.
            for (int i = 0; i < codeList.size(); i++) {
                List<SubDataConfigureInfo> list = codeGroupMap.get(codeList.get(i));
                int impSize = list.size();
                List<Future<ImportSimpleResult>> futureList = new ArrayList<>(impSize);
                for (SubDataConfigureInfo info : list) {
                    futureList.add(threadPool.submit(
                            new SimpleImportServiceCallable(file, importTaskId, info, infoModel, sheetData(allEntityDataInfo, info))));
                }

                boolean success = true;
                for (Future<ImportSimpleResult> future : futureList) {
                    // This relies on futureList being filled in the same order as list, so a
                    // future's index is also its configuration's index.
                    SubDataConfigureInfo info = list.get(futureList.indexOf(future));
                    long impStartTime = System.currentTimeMillis();
                    try {
                        long t = System.currentTimeMillis();

                        // Results are awaited in submission order, so a slow first entity holds
                        // back the reporting of the entities after it.
                        ImportSimpleResult simpleResult = future.get();
                        ++finishSize;
                        // The count of finished entities is measured against all configurations,
                        // not just this group. For example, 3 of 8 gives 37, and the last one
                        // gives 100, which calcProgress caps at 99.
                        feedbackProgress(calcProgress(finishSize, totalTargetSize));
                        if (simpleResult.getFailCode() != ImpFailCodeEnum.SUCCESS) {
                            status = "B";
                        }
                        // success covers only the current group and decides whether later groups
                        // run. status covers the whole run and goes into the report.
                        success = success && simpleResult.getFailCode() == ImpFailCodeEnum.SUCCESS;

                        // The result is keyed by formId, so two configurations with the same
                        // formId leave only the later result.
                        importMap.put(info.getInstallInfo().getFormId(), simpleResult);

                        feedbackCustomdata(importMap);
                        logger.info(simpleResult.getFormId()+"->SimpleImportServiceCallable end:"+(System.currentTimeMillis() - t) );
                    } catch (Exception e) {
                        // A failed wait still counts as finished for progress. A substitute
                        // IMPFAIL result is recorded so the report and the later missing-formId
                        // check treat this entity as having run.
                        success = false;
                        status = "B";
                        ++finishSize;
                        feedbackProgress(calcProgress(finishSize, totalTargetSize));
                        logger.error("future.get() error end:", e);
                        ImportSimpleResult  simpleResult = new ImportSimpleResult(null, info.getTotal(), info.getTotal(), true, 1L,
                                ImpFailCodeEnum.IMPFAIL);
                        simpleResult.setStartTime(impStartTime);
                        simpleResult.setEndTime(System.currentTimeMillis());
                        importMap.put(info.getInstallInfo().getFormId(), simpleResult);

                        feedbackCustomdata(importMap);
                    }
                }

                // 如果已经停止，或者有任务执行失败，则跳出
                if (isStop() || !success) {
                    // Breaking here skips all remaining groups. Their formIds never reach
                    // importMap, which the check below relies on.
                    break;
                }
            }

            // 如果任务已停止，则不反写任务结果
            if (!isStop()) {
                // When the task was stopped this block is skipped, but the report and the task
                // status below are still saved.
                List<MultiImpTaskDetailExecResult> failResultList = new ArrayList<>(8);
                // 判断下所有的实体是否都导入成功了
                for (int i = 0; i < infoList.size(); i++) {
                    // Such a missing formId can only belong to a group that was skipped by the
                    // break above. It gets a failure with zero totals.
                    String formId = infoList.get(i).getInstallInfo().getFormId();
                    // 如果没有，代表外面的excel采集就已经跳出了
                    if (!importMap.containsKey(formId)) {
                        failResultList.add(buildSimpleExecFailResult(formId, 0, 0, ResManager
                                .loadKDString("因依赖业务对象没导入导致本业务对象未导入。", "MultiImportServiceTaskImpl_0",
                                        "imsc-dmw-platform", new Object[0])));
                    }
                }
                // 开始反馈各个执行结果
                feedbackTaskEntryResult(importTaskId, failResultList);
            }

            //保存执行报告
            Map<String, Object> headObjMap = new HashMap<>(4);
            headObjMap.put("im_t_id",importTaskId);
            headObjMap.put("impstatus", status);
            headObjMap.put("impdatetime", startTime);
            headObjMap.put("endtime", System.currentTimeMillis());
            // The report takes the whole importMap, including the FCODE entry next to the
            // per-formId results.
            DynamicObject reportDynObj = TaskExcuteReportHelper.save(headObjMap, importMap);

            QFilter filter = new QFilter("id", "=", importTaskId);
            // The task is reloaded after the entry results were written, so the status is derived
            // from the current entry statuses.
            DynamicObject task = BusinessDataServiceHelper.loadSingle("dmw_imptask", new QFilter[]{filter});
            String taskStatus  = MultiImpTaskHelper.getTaskStatusByEntryStatus(task);
            task.set("impstatus", taskStatus);
            SaveServiceHelper.update(task);

            // This id is optional. Without it, the data collection report is not updated and no
            // schedule task is terminated.
            Long detailResultId = (Long) params.get("detailresult_id");

            //更新数据采集报告方案状态
            if(detailResultId != null){
                //根据父报告id , 子报告id , 任务id , 子报告状态 更新父报告的执行状态
                ProjectAllBaseUtil.updateDataCollectStatusByScheme(detailResultId,reportDynObj.getLong("id"),importTaskId,taskStatus);
                //然后结束此任务所关联的调度任务
                if(!"C".equals(taskStatus)) {
                    // The task is fetched again for termination instead of reusing the earlier
                    // task or taskObj instance.
                    DynamicObject taskDynObj = MultiImpTaskHelper.getTaskById(importTaskId);
                    MultiImpTaskHelper.terminateTasks(new DynamicObject[]{taskDynObj});
                }

            }

            // The final progress reported here is 99, not 100.
            feedbackProgress(99);

            logger.info("SimpleImportServiceCallable->execute end:" + (System.currentTimeMillis() - startTime));
        } finally {
            //业务执行完毕后删除该文件
            boolean delete = file.delete();
            logger.info("释放资源，删除文件{}", delete);
        }
    }

    /**
     * 创建 excel sheet 对应的 模型
     * @param taskDynObj 任务单
     * @param info 当前的配置信息
     * @param infoModel 读取控制
     * @return sheet 映射模型，无法创建时为 null
     */
    private ExcelSheetMappingModel createExcelSheetMappingModel(DynamicObject taskDynObj, SubDataConfigureInfo info, ImportTemplateReadInfoModel infoModel){
        // Returns null when the task has no entries, the configuration has no formId, no entry
        // targets that formId, the template lookup throws, or the template has no key fields. A
        // null result means the entity gets no sheet data.
        DynamicObjectCollection entries = taskDynObj.getDynamicObjectCollection("entryentity");

        if (!StringUtil.isNotEmpty(entries) || !StringUtil.isNotEmpty(info.getInstallInfo().getFormId())) {
            return null;
        }
        // 找到当前配置信息作为目标去匹配快捷单据配置
        List<DynamicObject> taskEntryList = entries.stream()
                .filter(entry -> info.getInstallInfo().getFormId().equals(DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "target_formid"))).collect(
                Collectors.toList());
        if (CommonUtils.isNull(taskEntryList)) {
            return null;
        }

        // When several entries target the same formId, only the first one is used.
        DynamicObject entryTargetObj = taskEntryList.get(0);
        // 目标实体ID 和 目标实体名称
        String targetId = entryTargetObj.getDynamicObject("billentity").getString("target_formid");
        String targetName = entryTargetObj.getDynamicObject("billentity").getString("name");
        //获取标准模版单据信息
        StdTemplateReadInfoModel stdImportSchemeTemplate = null;
        try {
            stdImportSchemeTemplate = StdTemplateReadHelper.getStdImportSchemeTemplate(targetId, targetName);
        } catch (DmwImptException e) {
            logger.error("createExcelSheetMappingModel", e);
            return null;
        }

        if (stdImportSchemeTemplate == null || stdImportSchemeTemplate.getKeyFieldList() == null || stdImportSchemeTemplate.getKeyFieldList().isEmpty()) {
            return null;
        }

        String sourceSheetNames = entryTargetObj.getString("sourcesheet");

        Map<String, String> fieldMappingMap = ExcelConvertHelper.buildStdKeyMapping(entryTargetObj.getDynamicObjectCollection("subentryentity"));

        // The main sheet is chosen from the raw sheet string, before a leading comma is stripped
        // below.
        Tuple<Boolean, String> mainSheetResp  = ExcelConvertHelper.confirmMainSheet(sourceSheetNames, stdImportSchemeTemplate.getKeyFieldList(), fieldMappingMap);

        if (sourceSheetNames.startsWith(",")) {
            sourceSheetNames = sourceSheetNames.replaceFirst(",", "");
        }
        // For example, ",Sheet1,Sheet2" becomes "Sheet1,Sheet2". With Sheet1 as the main sheet,
        // the related list is then ["Sheet2"].
        String[] sheetNameArray = sourceSheetNames.split(",");

        List<String> relSheetNameList = new ArrayList<>(sheetNameArray.length);
        String mainSheet = mainSheetResp.item2;
        for (String relSheetName : sheetNameArray) {
            if (!mainSheet.equals(relSheetName)) {
                relSheetNameList.add(relSheetName);
            }
        }

        String relSheetField = entryTargetObj.getString("relpropname");
        ExcelSheetMappingModel sheetMappingInfo = new ExcelSheetMappingModel(mainSheet, targetId,
                relSheetField, relSheetNameList);

        // Every sheet, the main one included, maps to the same target formId.
        for (String sheetName : sheetNameArray) {
            sheetMappingInfo.putFormIdMap(sheetName, targetId);
        }

        Map<String, List<ExcelFieldMappingInfoModel>> customFieldMap = ExcelConvertHelper.createCustomFieldMap(entryTargetObj, stdImportSchemeTemplate, infoModel, mainSheetResp);
        sheetMappingInfo.setCustomFieldMap(customFieldMap);

        return sheetMappingInfo;
    }

    /**
     * 业务对象读到的sheet数据，没有读到数据时为空数据
     */
    private SheetDataInfoModel sheetData(AllEntityDataInfoModel allEntityDataInfo, SubDataConfigureInfo info) {
        // An empty model is returned in place of null, so every callable receives sheet data even
        // when its mapping was skipped or nothing was read.
        SheetDataInfoModel sheetData = allEntityDataInfo.getSheetDataInfoModelByFormId(info.getInstallInfo().getFormId());
        return sheetData == null ? new SheetDataInfoModel() : sheetData;
    }

    private int calcProgress(int curSize, int totalSize) {
        // totalSize is the non-empty configuration count, so it cannot be zero here. The cap at 99
        // keeps the final 100 until the task itself ends.
        int progress = (curSize * 100) / totalSize;
        return  progress >= 100 ? 99 : progress;
    }

    /**
     * 反馈任务执行结果
     * @param taskId
     * @param failResultList
     */
    private void feedbackTaskEntryResult(long taskId, List<MultiImpTaskDetailExecResult> failResultList) {
        // An empty list means no placeholder failures, so nothing is written.
        if (failResultList == null || failResultList.isEmpty()) {
            return;
        }
        MultiImpTaskExecResult importExecResult = new MultiImpTaskExecResult();
        importExecResult.setTaskId(taskId);
        importExecResult.setDetailResults(failResultList);
        logger.info("反馈导入结果 {}", JSON.toJSONString(importExecResult));
        MultiImpTaskHelper.updateExecuteResult(importExecResult);
    }

    /**
     * 生成一个简单的失败执行结果
     * @param formId
     * @param total
     * @param fail
     * @param failReason
     * @return
     */
    private MultiImpTaskDetailExecResult buildSimpleExecFailResult(String formId, int total, int fail, String failReason) {
        // A negative fail count is stored as 0. The status is always FAIL, with the reason set
        // afterwards.
        MultiImpTaskDetailExecResult detailExecResult = new MultiImpTaskDetailExecResult(formId, total,
                (fail < 0 ? 0 : fail), MultiImpTaskEntryStatusEnum.FAIL, null);
        detailExecResult.setFailReason(failReason);
        return detailExecResult;
    }
}
