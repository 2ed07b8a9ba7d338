/*
 * Runs the pluggable checks of a multi-sheet Excel import at three stages, plus a data-change
 * alerter. Each stage keeps its implementations as class names in a static list filled once at
 * class load, and instances are fetched by name from a factory on every call. Template parsing
 * downloads the attachment, rebuilds its header rows into a temporary xlsx and reads the sheet
 * info back. The pre-checks then run, and their failures are merged into one thrown exception. Mid
 * and post checks, and the alerter, record failures in a BizOperationResult instead of throwing,
 * so every registered checker runs even after an earlier one fails.
 */
package kd.imsc.dmw.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.AppUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.alerter.DataAlerterFactory;
import kd.imsc.dmw.helper.alerter.FieldModifyAlerter;
import kd.imsc.dmw.helper.alerter.IDataAlerter;
import kd.imsc.dmw.helper.checker.DataCheckerBuilderFactory;
import kd.imsc.dmw.helper.checker.DataTemplatePostChecker;
import kd.imsc.dmw.helper.checker.FieldMustMidChecker;
import kd.imsc.dmw.helper.checker.FieldValuePreChecker;
import kd.imsc.dmw.helper.checker.IDataChecker;
import kd.imsc.dmw.helper.checker.ImportFieldMidChecker;
import kd.imsc.dmw.utils.FileSonarUtils;
import kd.imsc.dmw.utils.FileUtils;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @description： proxy for data check when multi-excel-import
 */
public class MulImportCheckerProxy {
    /**
     * Only static members, so the class is never instantiated.
     */
    private MulImportCheckerProxy() {}

    private static final Log logger = LogFactory.getLog(MulImportCheckerProxy.class);
    //pre data check for excel template
    private static final List<String> preDataCheckList = new ArrayList<>();
    //mid data check for target scheme list
    private static final List<String> midDataCheckList = new ArrayList<>();
    //post data check for template result
    private static final List<String> postDataCheckList = new ArrayList<>();
    //alert data modify
    private static final List<String> dataAlertList = new ArrayList<>();

    static {
        // Lists are iterated in insertion order, so ImportFieldMidChecker always runs and reports
        // before FieldMustMidChecker.
        preDataCheckList.add(FieldValuePreChecker.class.getName());
        midDataCheckList.add(ImportFieldMidChecker.class.getName());
        midDataCheckList.add(FieldMustMidChecker.class.getName());
        postDataCheckList.add(DataTemplatePostChecker.class.getName());
        dataAlertList.add(FieldModifyAlerter.class.getName());
    }

    /**
     * get template info from attachment by url
     *
     * @param url attachment url
     * @return template info
     * @throws DmwImptException download file exception
     */
    public static ImportTemplateReadInfoModel parseTemplateInfoByUrlWithTempFileCache(String url, int rowIndex) throws DmwImptException {
        // An empty URL yields null rather than an exception, so callers must handle a null model.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // The download stream is closed by try-with-resources once parsing returns. An IOException
        // from opening or closing it becomes code 2001 with the URL and cause message.
        try (InputStream inputStream = MultiImpAttachmentHelper.getAttachmentInputStreamFromUrl(url)) {
            return getImportTemplateReadInfoModel(rowIndex, inputStream);
        } catch (IOException e) {
            throw new DmwImptException(String.format("Download [%1s] exception [%2s]", url, e.getMessage()), e, 2001);
        }
    }

    /**
     * Gives the same result as parseTemplateInfoByUrlWithTempFileCache, to which it delegates
     * after the same empty-URL check.
     */
    public static ImportTemplateReadInfoModel parseTemplateInfoByUrlWithAttachFileCache(String url, int rowIndex) throws DmwImptException {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        return parseTemplateInfoByUrlWithTempFileCache(url, rowIndex);
    }

    /**
     * Copies the header rows read by ReadSheetHeadRowHandler into a streaming workbook that keeps
     * one row in memory. It writes that workbook to template.xlsx under a fresh local directory
     * and rereads the file to build sheet info. The pre-check failure thrown below reaches the
     * caller with the checkers' own text; any other exception is rethrown as code 1001 with a
     * generic message, and the original exception becomes the cause.
     */
    private static ImportTemplateReadInfoModel getImportTemplateReadInfoModel(int rowIndex, InputStream inputStream) throws DmwImptException {
        String templatePath = FileUtils.generateLocalPath();
        File tempDir = FileUtils.checkAndCreateDir(templatePath);
        String filePath = templatePath + File.separator + "template" + ".xlsx";
        InputStream inStream = null;
        OutputStream oStream = null;

        ImportTemplateReadInfoModel infoModel = new ImportTemplateReadInfoModel();
        try (SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(1)) {
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(inputStream, new ReadSheetHeadRowHandler(xssfWorkbook));

            oStream = FileSonarUtils.getFileOutputStream(filePath);
            xssfWorkbook.write(oStream);
            inStream = FileSonarUtils.getFileInputStream(filePath);
            // A null reread stream yields a null model; the finally block still removes the
            // directory.
            if (inStream == null) {
                return null;
            }
            //do pre-data-check
            Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> allSheetInfo =
                    ImportExcelReadHelper.getAllSheetInfo(inStream, rowIndex, false);
            // Every pre-checker runs even if an earlier one throws. Their messages are
            // concatenated with no separator into one string.
            StringBuilder checkResult = new StringBuilder();
            for (String checker : preDataCheckList) {
                try {
                    IDataChecker preChecker = DataCheckerBuilderFactory.getDataCheckerWithClassName(checker);
                    preChecker.dataCheck(allSheetInfo.item2);
                } catch (DmwImptException e) {
                    checkResult.append(e.getMessage());
                }
            }
            String checkMsg = checkResult.toString();
            if (StringUtils.isNotEmpty(checkMsg)) {
                // Uses the same code 2001 as a failed download, so callers cannot tell the two
                // apart by code alone.
                throw new DmwImptException(checkMsg, 2001);
            }
            infoModel.setSheetNameList(allSheetInfo.item1);
            infoModel.setSheetTemplateMap(allSheetInfo.item2);
            return infoModel;
        } catch (DmwImptException e) {
            throw e;
        } catch (Exception e) {
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。",
                    "MulImportCheckerProxy_0", "imsc-dmw-platform"), e, 1001);
        } finally {
            // A failed deletion is only logged, so cleanup never hides the returned model or the
            // exception already in flight.
            try {
                if (tempDir.exists()) {
                    AppUtils.deleteKd(tempDir);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            if (oStream != null) {
                safeClose(oStream);
            }
            if (inStream != null) {
                safeClose(inStream);
            }
        }

    }

    /**
     * A null stream is ignored, and a failed close is logged rather than thrown.
     */
    public static void safeClose(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    public static void safeClose(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * invoke mid-data checker
     *
     * @param tarObj          target object name
     * @param fieldMappingObj field mapping object
     * @return check result
     */
    public static BizOperationResult invokeSchemeMidDataCheck(String tarObj, DynamicObject fieldMappingObj) {
        // The result starts as success and flips to false on the first checker exception. Example:
        // if both mid checkers fail for target "A", the description becomes "A: m1\r\nA: m2\r\n".
        // When all pass, it is an empty string.
        BizOperationResult result = new BizOperationResult(true);
        StringBuilder checkMsg = new StringBuilder();
        for (String checkerName : midDataCheckList) {
            try {
                IDataChecker midChecker = DataCheckerBuilderFactory.getDataCheckerWithClassName(checkerName);
                midChecker.dataCheck(fieldMappingObj);
            } catch (DmwImptException e) {
                result.setSuccess(false);
                checkMsg.append(tarObj).append(": ").append(e.getMessage()).append("\r\n");
            }
        }
        result.setErrorDesc(checkMsg.toString());
        return result;
    }

    /**
     * invoke post-data checker
     *
     * @param inputStream input stream to check
     * @param temInfo     template info
     * @return check result
     */
    public static BizOperationResult invokePostDataChecker(InputStream inputStream, String temInfo) {
        BizOperationResult result = new BizOperationResult(true);
        StringBuilder checkMsg = new StringBuilder();
        for (String checkerName : postDataCheckList) {
            try {
                // Pairs the caller's stream with the template info for the checker. The stream is
                // not reset or reopened between checkers.
                Tuple<InputStream, String> tuple = Tuple.create(inputStream, temInfo);
                IDataChecker postChecker = DataCheckerBuilderFactory.getDataCheckerWithClassName(checkerName);
                postChecker.dataCheck(tuple);
            } catch (DmwImptException e) {
                result.setSuccess(false);
                checkMsg.append(e.getMessage()).append("\r\n");
            }
        }
        result.setErrorDesc(checkMsg.toString());
        return result;
    }

    /**
     * invoke data modify alerter
     *
     * @param infoModelList scheme info model list
     * @return alert result
     */
    public static BizOperationResult invokeDataAlerter(List<ImportTargetSchemeInfoModel> infoModelList) {
        // A null or empty list returns success without setting any error description.
        BizOperationResult result = new BizOperationResult(true);
        if (infoModelList == null || infoModelList.isEmpty()) {
            return result;
        }
        // Keyed by alerter class name. Each value holds one "formName#response" entry per scheme
        // that produced a non-empty response.
        Map<String, List<String>> alertResultMap = new HashMap<>(1);
        for (ImportTargetSchemeInfoModel infoModel : infoModelList) {
            for (String alerterName : dataAlertList) {
                IDataAlerter dataAlerter = DataAlerterFactory.getDataAlerterWithClassName(alerterName);
                Object resp = dataAlerter.dataAlert(infoModel);
                // The response is cast to String, so an alerter returning any other non-null type
                // raises ClassCastException here.
                if (resp != null && !StringUtils.isEmpty((String) resp)) {
                    List<String> alertList = alertResultMap.getOrDefault(alerterName, new ArrayList<>());
                    alertList.add(String.format("%1$s#%2$s", infoModel.getFormName(), resp));
                    alertResultMap.put(alerterName, alertList);
                    result.setSuccess(false);
                }
            }
        }
        // With no alerts, the result returns early and the formatting pass is skipped.
        if (result.getSuccess()) {
            return result;
        }
        StringBuilder checkMsg = new StringBuilder();
        for (String alerterName : dataAlertList) {
            IDataAlerter dataAlerter = DataAlerterFactory.getDataAlerterWithClassName(alerterName);
            // A fresh alerter instance formats its grouped entries. HashMap.get returns null for
            // an alerter that reported nothing, and an empty format result is skipped.
            String msgFormat = dataAlerter.alertFormat(alertResultMap.get(alerterName));
            if (StringUtils.isEmpty(msgFormat)) {
                continue;
            }
            // Separates blocks from different alerters with CRLF, without a leading or trailing
            // separator.
            if (checkMsg.length() > 0) {
                checkMsg.append("\r\n");
            }
            checkMsg.append(msgFormat);
        }
        result.setErrorDesc(checkMsg.toString());
        return result;
    }
}
