/*
 * Handles a sub-data package that goes through the platform's standard Excel import.
 * checkSubDataPackageFile first runs the parent's checks, then accepts only zip-format or .xlsx
 * file names. installPacket uploads the package file through StdImportHelper to get file info
 * maps. It then passes the first map to StdImportHelper.batchExecuteExcelImport, together with key
 * fields, import type, a fixed entry-override flag and a page type derived from the form id, and
 * returns that call's result. An upload failure raised as DmwImptException becomes an unsuccessful
 * install result carrying the exception message.
 */
package kd.imsc.dmw.engine.multiimport.install;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.helper.StdImportHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataCheckResult;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.ImptFileUtils;

/**
 * 系统标准导入方式的子数据包处理类
 */
public class StdImportHandlerImpl extends AbstractSubDataImportHandler {

    private static final Log logger = LogFactory.getLog(StdImportHandlerImpl.class);

    /**
     * Suffix compared case-sensitively against the package file name in checkSubDataPackageFile.
     */
    private static final String XLSX = ".xlsx";

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        // The parent checks run first; if any fails, its result is returned unchanged and the
        // format check below is skipped.
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        logger.info("开始Excel格式数据包 {} 特定检查!", configInfo.getFileName());

        // 判断文件格式
        if (!ImptFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())
                && !configInfo.getFileName().endsWith(XLSX)) {
            // Accepts a name that ImptFileUtils treats as zip or one ending in ".xlsx". endsWith is
            // case-sensitive, so "A.XLSX" fails this check.
            checkResult.setFail(String.format(
                    ResManager.loadKDString("子数据包【%1$s】文件格式异常，文件格式只允许.zip或.xlsx格式！",
                            "StdImportHandlerImpl_0", "imsc-dmw-platform"), configInfo.getFileName()));
            return checkResult;
        }
        // 均通过，返回true
        checkResult.setSuccess(true);
        return checkResult;
    }

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, boolean waitResult) {
        SubDataInstallResult installResult = new SubDataInstallResult(configInfo.getFileName());
        SubDataInstallInfo installInfo = configInfo.getInstallInfo();
        String formId = installInfo.getFormId();

        // 上传至FileService获取FileId
        List<Map<String, String>> fileInfoList = null;
        // Only DmwImptException is caught here; it becomes an unsuccessful result with the
        // exception message, and no import is attempted.
        try {
            fileInfoList = uploadExcelsIntoFileService(configInfo.getFileName(), configInfo.getFileDirectory(), installInfo);
            logger.info("Upload std excel result {}", JSON.toJSONString(fileInfoList));
        } catch (DmwImptException e) {
            installResult.setSuccess(false);
            installResult.setError(e.getMessage());
            return installResult;
        }

        if (fileInfoList != null && !fileInfoList.isEmpty()) {
            Map<String, String> excelMap = new HashMap<>(4);
            excelMap.put("KeyFields", installInfo.getKeyFields());
            // Entry override is always requested as the string "true", whatever the install info
            // holds.
            excelMap.put("OverrideEntry", String.valueOf(true));
            excelMap.put("Type", installInfo.getDataImportType());
            // Only the first uploaded file's info map is handed to the batch import below, and
            // that call's result is returned in place of installResult.
            String pageType = StdImportHelper.getPageTypeWithFormId(installInfo.getFormId());
            // 执行系统标准导入
            return StdImportHelper.batchExecuteExcelImport(fileInfoList.get(0), formId, pageType, excelMap, waitResult);
        }
        // Reached when the upload yields null or an empty list; only an error message is set here.
        installResult.setError(ResManager.loadKDString("系统标准导入失败，子包上传临时文件异常", "StdImportHandlerImpl_1", "imsc-dmw-platform"));
        return installResult;
    }

    private List<Map<String, String>> uploadExcelsIntoFileService(String fileName, String filePath, SubDataInstallInfo installInfo) throws DmwImptException {
        // The package path is directory plus platform separator plus file name, e.g. "/tmp/pkg"
        // and "a.xlsx" give "/tmp/pkg/a.xlsx" on Unix-like systems.
        return StdImportHelper.handleSimpleExcelIntoFileService(new File(filePath + File.separator + fileName), installInfo.getFormId());
    }
}
