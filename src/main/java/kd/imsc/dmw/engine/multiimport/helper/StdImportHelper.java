/*
 * Uploads a data-package Excel file to the file service and then drives the platform's standard
 * Excel import for one form, returning a SubDataInstallResult. handleSimpleExcelIntoFileService
 * produces a one-entry list of maps keyed by URL and FILE_NAME; the caller passes one map to
 * batchExecuteExcelImport, which builds the import form parameters and hands off to
 * executeExcelImport. That method creates an import log, opens a view without plugins, starts the
 * background import, optionally polls for completion through StdImportLoggerHelper, and always
 * closes the opened page.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.multiimport.install.FileUploadTask;
import kd.imsc.dmw.engine.multiimport.install.ImportParamAdapterProxy;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.ImptFileUtils;

/**
 * 标准Excel导入的帮助方法，实现底座导入服务的部分方法代码
 * <p>
 * 使用方法: //1.上传文件到文件服务: List{@link Map} fileInfoList = StdImportHelper.handleSimpleExcelIntoFileService(excelFile, formId);
 * //2.执行导入: SubDataInstallResult installResult = StdImportHelper.batchExecuteExcelImport(fileInfo, formId, pageType, excelParams, true);
 *
 */
public class StdImportHelper {

    /**
     * Static pool shared by every upload call, so upload threads are reused across requests
     * instead of being created per file.
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool(StdImportHelper.class.getSimpleName(), 8, 16);
    private static final Log logger = LogFactory.getLog(StdImportHelper.class);

    /**
     * Keys of the file-info map written by handleSimpleExcelIntoFileService and read back in
     * batchExecuteExcelImport; both sides must use the same constants.
     */
    public static final String FILE_NAME = "fileName";
    public static final String URL = "url";

    private StdImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 处理简单的Excel为文件服务接口，多线程上传到文件服务
     *
     * @param xlsxFile 数据包中待导入的Excel
     * @param formId   FormId
     * @return List{@link Map} 包含了文件在文件服务的URL和名称
     */
    public static List<Map<String, String>> handleSimpleExcelIntoFileService(File xlsxFile, String formId) throws DmwImptException {
        // A null or missing file is rejected with code 1001 before any remote service is called.
        if (xlsxFile == null || !xlsxFile.exists()) {
            throw new DmwImptException(ResManager.loadKDString("数据包文件不存在", "StdImportHelper_0", "imsc-dmw-platform"), 1001);
        }
        List<Map<String, String>> fileInfoList = new ArrayList<>();
        // The app id of the form is resolved remotely and given to the upload task together with
        // the file name.
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
        Future<String> uploadTask = threadPool.submit(new FileUploadTask(appId, formId, xlsxFile.getName(), xlsxFile));
        try {
            Map<String, String> fileInfo = new HashMap<>(2);
            // Blocks for at most two minutes waiting for the URL the upload task yields; on
            // success the returned list holds exactly one map.
            fileInfo.put(StdImportHelper.URL, uploadTask.get(2, TimeUnit.MINUTES));
            fileInfo.put(StdImportHelper.FILE_NAME, xlsxFile.getName());
            fileInfoList.add(fileInfo);
        } catch (TimeoutException e1) {
            // cancel(true) asks for the upload thread to be interrupted rather than leaving it
            // running after the caller has given up.
            uploadTask.cancel(true);
            throw new DmwImptException(ResManager.loadKDString("标准导入上传临时文件超时", "StdImportHelper_1", "imsc-dmw-platform"), e1, 2002);
        } catch (Exception e2) {
            throw new DmwImptException(ResManager.loadKDString("标准导入上传临时文件异常", "StdImportHelper_2", "imsc-dmw-platform"), e2, 2002);
        }
        return fileInfoList;
    }

    /**
     * 导入入口
     *
     * @param fileInfo 文件信息：{@link Map}
     * @param formId       标准单据形态的单据ID
     * @param pageType     标准单据形态的ListformId
     * @param excelParams  其他的excel导入参数，没有则传null
     * @param waitResult   是否等待导入日志生成结果
     * @return {@link SubDataInstallResult}
     */
    public static SubDataInstallResult batchExecuteExcelImport(Map<String, String> fileInfo, String formId, String pageType, Map<String, String> excelParams, boolean waitResult) {
        SubDataInstallResult sumResult = new SubDataInstallResult(ResManager.loadKDString("批量导入结果", "StdImportHelper_3", "imsc-dmw-platform"));
        // An empty or null map ends here, before any form parameters are created.
        if (fileInfo == null || fileInfo.isEmpty()) {
            return sumResult.setError(ResManager.loadKDString("导入的内容为空", "StdImportHelper_4", "imsc-dmw-platform"));
        }
        FormShowParameter showParameter = ImportParamAdapterProxy.createFormShowParamForImport(formId, pageType, excelParams);
        if (showParameter == null) {
            return sumResult.setError(ResManager.loadKDString("创建导入跳转页面异常", "StdImportHelper_5", "imsc-dmw-platform"));
        } else {
            // Only the URL and FILE_NAME entries are read; any other keys in the map are ignored.
            return executeExcelImport(fileInfo.get(StdImportHelper.URL), fileInfo.get(StdImportHelper.FILE_NAME), showParameter, waitResult);
        }
    }

    /**
     * 执行单分录的导入动作
     */
    private static SubDataInstallResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter, boolean waitResult) {
        // Named after the file; the outer summary result is only returned for the early errors.
        SubDataInstallResult result = new SubDataInstallResult(fileName);
        String formId = (String) showParameter.getCustomParam("BillFormId");
        String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
        String entityDisplayName = (String) showParameter.getCustomParam("ListName");

        // The log is created before the view is opened so its id can travel in the custom params
        // and in the startImport call; it is null when the ListName param is empty.
        Object logId = StdImportLoggerHelper.createImportLog(entityDisplayName, formId);
        result.setLogId(logId);
        showParameter.setCustomParam("Url", ImptFileUtils.checkUrl(fileUrl));
        showParameter.setCustomParam("logId", logId);

        //自定义参数：标识导入流程
        Map<String, String> customMap = new HashMap<>();
        customMap.put("importProcess", "imsc");
        showParameter.setCustomParam("customParamMap", customMap);

        String pageId = null;
        try {
            pageId = ImportParamAdapterProxy.openFormView(formId, showParameter);    //创建单据导入界面
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (view == null) {
                //导入失败，可能是用户没有对应页面的权限
                //更新导入日志
                DynamicObject logDy = BusinessDataServiceHelper.loadSingle(logId, "bos_importlog");
                // Setting importstatus to 1 is the same state isComplete checks, so anything
                // polling this log treats it as finished.
                if (logDy != null) {
                    logDy.set("importstatus", 1);
                    SaveServiceHelper.update(logDy);
                }
                return result.setError(ResManager.loadKDString("导入失败，可能是用户没有对应页面的权限，请尝试更换登录用户", "StdImportHelper_6", "imsc-dmw-platform"));
            }
            //调用导入服务接口：触发后台导入
            DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport", new Object[]{pageId, logId.toString()});
            //根据判断：是否等待日志生成结果
            if (!waitResult) {
                // Returns with only the log id set; the finally block still closes the page
                // immediately after the import was started.
                return result;
            }
            //等待导入结束
            String msg = StdImportLoggerHelper.wait2ImportEnd(logId, formId, pageId);
            // wait2ImportEnd returns an empty message only when the log reached the finished
            // state.
            if (StringUtils.isEmpty(msg)) {
                //解析导入结果
                StdImportLoggerHelper.parseExcelImportResult(logId, result);
            } else {
                result.setError(msg);
            }
        } catch (Exception e) {
            // Code 30001 additionally marks the total as -1; the error text then gets the
            // exception details appended.
            if (e instanceof DmwImptException && ((DmwImptException) e).getCode() == 30001) {
                result.setTotal(-1);
            }
            logger.error("StdImportHelper->executeExcelImport:", e);
            return result.setError(ResManager.loadKDString("导入出现未知异常: ", "StdImportHelper_7", "imsc-dmw-platform")).append(ImptFileUtils.getExceptionDetailInfo(e));
        } finally {
            //关闭导入跳转界面
            if (StringUtils.isNotEmpty(pageId)) {
                ImportParamAdapterProxy.closeFormView(formId, pageId);
            }
        }
        return result;
    }

    /**
     * 根据formId获取对应的ListFormId
     *
     * @param formId formId不能为空
     * @return ListFormId or null
     */
    public static String getPageTypeWithFormId(String formId) {
        // Returns null for an empty id or when no list form config exists for it.
        if (StringUtils.isEmpty(formId)) return null;
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        if (formConfig == null) return null;
        return formConfig.getListFormId();
    }
}
