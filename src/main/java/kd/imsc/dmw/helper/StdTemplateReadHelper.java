/*
 * Gets a form's standard import template as a streaming workbook from the platform export service.
 * It then either reads header rows from the first sheet into field models, or writes given cell
 * values into the sheet and saves it as a temporary .xlsx file. getStdImportTemplateStream is the
 * shared source: getStdImportSchemeTemplate and writeStdImportTemplateData each call it, so every
 * call runs a new export. pushBillTemplate returns only a download URL for the export endpoint,
 * not a workbook. The template readers and the writer report template errors as DmwImptException
 * with code 3001.
 */
package kd.imsc.dmw.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mservice.svc.expt.ExportServiceImpl;
import kd.bos.web.actions.export.ExportActionResult;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.StdTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.ImptFileUtils;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * stdtemplatereadhelper
 **/
public class StdTemplateReadHelper {

    /**
     * The private constructor blocks instances; every member is static.
     */
    private StdTemplateReadHelper() {

    }

    /**log*/
    private static final Log logger = LogFactory.getLog(StdTemplateReadHelper.class);

    /**
     * Returns "" for an empty form id; otherwise it builds a URL to form/export.do with template
     * id 0, the form id, routing app id dmw and a URL-encoded file name. The name ends in the
     * month and day, for example 0307 on 7 March.
     */
    public static String pushBillTemplate(String billFormId, String billName) {
        if (StringUtils.isEmpty(billFormId)) {
            return "";
        }
        LocalDate now = LocalDate.now();
        String ctxPath = RequestContext.get().getClientFullContextPath();
        // 设置文件名称
        String fileName = String.format(ResManager.loadKDString("数据模板_", "StdTemplateReadHelper_0", "imsc-dmw-platform"), billName);
        // Spaces in the name become underscores before the name is encoded.
        fileName = fileName.replace(' ', '_');
        String appId = "dmw";
        try {
            // A slash is added only if the context path lacks one, so "/ierp" and "/ierp/" both
            // give "/ierp/form/export.do?...".
            return ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + 0 + "&formid=" + billFormId
                    + "&plugin=" + "" + "&filename=" + URLEncoder.encode(fileName + "_" + billName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8")
                    + "&extenddata=null&routeappid=" + appId + "&a=templateId";
        } catch (IOException e) {
            // URLEncoder reports an unsupported charset with an IOException subclass; that case
            // gives an empty URL.
            return "";
        }
    }


    /**
     * 获取全量模板信息，包括区域、字段标识、字段名称
     */
    public static StdTemplateReadInfoModel getStdImportSchemeTemplate(String formId, String targetName) throws DmwImptException {
        // Try-with-resources closes the workbook. The null check's exception is caught below and
        // wrapped again like any other.
        try (SXSSFWorkbook workbook = getStdImportTemplateStream(formId, targetName)) {
            if (workbook == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("全量标准模板获取失败:%s", "StdTemplateReadHelper_1", "imsc-dmw-platform"), formId), 3001);
            }
            SXSSFSheet sheet = workbook.getSheetAt(0);
            StdTemplateReadInfoModel stdTemplateReadInfoModel = new StdTemplateReadInfoModel();
            //第一行读取区域，第三行读取字段标识，第四行读取字段名称
            List<ExcelFieldInfoModel> bPartInfoList = parseExcelFieldInfoModel(sheet, 0);
            // Each row is parsed on its own and empty cells are skipped, so the three lists line
            // up by each model's column, not by list position.
            List<ExcelFieldInfoModel> bPartKeyList = parseExcelFieldInfoModel(sheet, 2);
            List<ExcelFieldInfoModel> bPartNameList = parseExcelFieldInfoModel(sheet, 3);
            stdTemplateReadInfoModel.setPartFieldList(bPartInfoList);
            stdTemplateReadInfoModel.setKeyFieldList(bPartKeyList);
            stdTemplateReadInfoModel.setNameFieldList(bPartNameList);
            // dispose removes the temporary files behind the streaming workbook; it runs before
            // the automatic close.
            workbook.dispose();
            return stdTemplateReadInfoModel;
        } catch (Exception e) {
            logger.error(e);
            // Every exception, including the DmwImptException thrown above, is replaced by a new
            // DmwImptException with code 3001 that keeps the cause.
            throw new DmwImptException(String.format(ResManager.loadKDString("全量标准模板获取失败,异常信息为: %1$s", "StdTemplateReadHelper_2", "imsc-dmw-platform"), e, e.getMessage()), e, 3001);
        }
    }

    /**
     * Returns an empty list for a null sheet. It throws when the zero-based row index lies outside
     * the first to last row, or when that row is missing. Otherwise it returns one model per
     * non-empty cell.
     */
    private static List<ExcelFieldInfoModel> parseExcelFieldInfoModel(SXSSFSheet sheet, int rowIndex) throws DmwImptException {
        if (sheet == null) {
            return new ArrayList<>(0);
        }
        int firstRowNum = sheet.getFirstRowNum();
        int lastRowNum = sheet.getLastRowNum();
        // For a sheet with rows 0 to 3, index 3 passes and index 4 throws.
        if (firstRowNum > rowIndex || lastRowNum < rowIndex) {
            throw new DmwImptException("Read Row Index Out Of Bound!", 3001);
        }
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            throw new DmwImptException("Read Row does not exist!", 3001);
        }
        List<ExcelFieldInfoModel> infoModels = new ArrayList<>();
        short firstCellNum = row.getFirstCellNum();
        // The last cell number is one past the last cell, so it is an exclusive bound: cells 0 to
        // 4 give 5.
        short lastCellNum = row.getLastCellNum();
        for (int i = firstCellNum; i < lastCellNum; i++) {
            SXSSFCell cell = row.getCell(i);
            if (cell == null) {
                continue;
            }
            // With cells A to E and C blank, models come out for columns 0, 1, 3 and 4. Emptiness
            // is checked before trimming, so a cell of spaces gives a model with an empty value.
            String cellValue = cell.toString();
            if (StringUtils.isEmpty(cellValue)) {
                continue;
            }
            ExcelFieldInfoModel model = new ExcelFieldInfoModel();
            model.setRow(rowIndex);
            model.setColumn(i);
            model.setValue(cellValue.trim());
            infoModels.add(model);
        }
        return infoModels;
    }

    /**
     * 通过bos导出功能获取模板
     *
     * @throws DmwImptException
     */
    public static SXSSFWorkbook getStdImportTemplateStream(String formId, String targetName) throws DmwImptException {
        try {
            LocalDate now = LocalDate.now();
            ExportServiceImpl exportService = new ExportServiceImpl();
            String type = "dmw";
            //文件id
            String exportId = "";
            //模板id 默认模板
            String temId = "0";
            //不追加下级数据
            boolean fillParent = false;

            // Target name "Order" on 7 March gives "Order_0307.xlsx", URL-encoded.
            String fileName = URLEncoder.encode(targetName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8");
            long startTime = System.currentTimeMillis();
            // 获取appId
            String routeAppId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
            // Exports with type dmw, an empty export id, the default template "0" and no child
            // data; both trailing arguments are null.
            ExportActionResult exportActionResult = exportService.doExportAction(type, exportId, temId, fillParent, routeAppId, formId, fileName, null, null);
            logger.info("获取全量模板 耗时 {}ms", System.currentTimeMillis() - startTime);
            if (exportActionResult == null || !exportActionResult.isSuccess()) {
                // The error text comes from the result when there is one, and is empty when the
                // result itself is null.
                String errorMsg = exportActionResult != null ? exportActionResult.getError() : "";
                errorMsg = String.format(ResManager.loadKDString("全量标准模板获取失败:%s", "StdTemplateReadHelper_1", "imsc-dmw-platform"), errorMsg);
                throw new DmwImptException(errorMsg, 3001);
            }
            return exportActionResult.getWorkbook();
        } catch (Exception e) {
            // This also catches the exception thrown just above, so callers get that message
            // wrapped a second time.
            logger.error(e);
            throw new DmwImptException(String.format(ResManager.loadKDString("全量标准模板获取失败,异常信息为: %1$s", "StdTemplateReadHelper_2", "imsc-dmw-platform"), e, e.getMessage()), e, 3001);
        }
    }

    /**
     * Returns null without running an export when the list is null or empty, or when the form id
     * or target name is empty.
     */
    public static File writeStdImportTemplateData(String formId, String targetName, List<ExcelFieldInfoModel> excelModelList) throws DmwImptException {
        if (excelModelList == null || excelModelList.isEmpty()) {
            return null;
        }
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(targetName)) {
            return null;
        }
        // The temporary directory name is the form id plus the current time in milliseconds, so
        // separate calls get separate directories.
        String dirName = String.format("%s_%s", formId, String.valueOf(System.currentTimeMillis()));
        try (SXSSFWorkbook workbook = getStdImportTemplateStream(formId, targetName)) {
            SXSSFSheet sheetAt = workbook.getSheetAt(0);
            if (sheetAt == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("全量标准模板获取失败:%s", "StdTemplateReadHelper_1", "imsc-dmw-platform"), formId), 3001);
            }
            // Each model's row and column are zero-based indexes. Missing rows and cells are
            // created and existing values are overwritten as strings; when two models name the
            // same cell, the later one wins.
            for (ExcelFieldInfoModel excelModel : excelModelList) {
                int rowIndex = excelModel.getRow();
                int columnIndex = excelModel.getColumn();
                String value = excelModel.getValue();
                SXSSFRow row = sheetAt.getRow(rowIndex);
                if (row == null) {
                    row = sheetAt.createRow(rowIndex);
                }
                SXSSFCell cell = row.getCell(columnIndex);
                if (cell == null) {
                    cell = row.createCell(columnIndex);
                }
                cell.setCellValue(value);
                // 单元格批注暂不写入
                if (StringUtils.isNotEmpty(excelModel.getComment())) {
                }
            }
            File downloadDir = ImptFileUtils.createTempDir(dirName);
            // The file is named form id, target name and milliseconds. Any file already at that
            // path is deleted, and a false result from createNewFile raises an error.
            File dFile = new File(downloadDir.getAbsolutePath() + File.separator + formId + "_" + targetName + "_" + System.currentTimeMillis() + ".xlsx");
            if (dFile.exists()) {
                FileUtils.delete(dFile);
            }
            boolean newFile = dFile.createNewFile();
            if (!newFile) {
                throw new DmwImptException(ResManager.loadKDString("写入全量数据模板失败", "StdTemplateReadHelper_3", "imsc-dmw-platform"), 3001);
            }
            // Only the output stream is closed here; the outer try closes the workbook after it
            // has been written.
            try (FileOutputStream fos = new FileOutputStream(dFile)) {
                workbook.write(fos);
            }
            return dFile;
        } catch (IOException e) {
            throw new DmwImptException(ResManager.loadKDString("写入全量数据模板失败", "StdTemplateReadHelper_3", "imsc-dmw-platform"), e, 3001);
        }
    }


}
