// Stand-in internal: the platform's standard Excel import service of app "bos" (standin.Services); not the platform itself.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * startImport(pageId, logId) imports the file of an import page opened on the server: custom params "BillFormId",
 * "Url" (file-service path of a standard template file), "KeyFields" (",number," finds the record to override;
 * ",id," or none makes new ones) and "Type" ("new" refuses a row whose key exists). Row 2 holds the field keys
 * ("group.number" finds the base data by that property), data rows start at index 4; a row that cannot be saved
 * (or lacks a field the metadata lists as "required") fails with its reason. The refused rows, each with its reason,
 * go into an error file in the file store. The counts go to the bos_importlog row: importstatus "1", total, failed,
 * the importing user as creator and data {"info":{"<form>":{"total","failed","errors","errFile"}}} (errFile: the
 * error file's download URL).
 */
public class ImportService {

    public void startImport(String pageId, String logId) {
        FormShowParameter p = Forms.open(pageId).getFormShowParameter();
        String formId = (String) p.getCustomParam("BillFormId");
        String keyFields = (String) p.getCustomParam("KeyFields");
        List<String> keys = new ArrayList<>();
        for (String k : keyFields == null ? new String[0] : keyFields.split(",")) {
            if (!k.isEmpty() && !"id".equals(k)) {
                keys.add(k);
            }
        }
        int total = 0;
        List<String> errors = new ArrayList<>();
        Map<Integer, String> refused = new LinkedHashMap<>();
        String errFile = null;
        MainEntityType type = Meta.type(formId);
        DataFormatter text = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) p.getCustomParam("Url"));
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row head = sheet.getRow(2);
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject values = new JSONObject(true);
                for (int c = 0; c < head.getLastCellNum(); c++) {
                    String value = row.getCell(c) == null ? "" : text.formatCellValue(row.getCell(c)).trim();
                    if (!value.isEmpty()) {
                        values.put(text.formatCellValue(head.getCell(c)), value);
                    }
                }
                if (values.isEmpty()) {
                    continue;
                }
                total++;
                String error;
                try {
                    error = save(formId, type, keys, "new".equals(p.getCustomParam("Type")), values);
                } catch (RuntimeException e) {
                    error = e.getMessage();
                }
                if (error != null) {
                    errors.add(String.format("第%d行：%s", r + 1, error));
                    refused.put(r, error);
                }
            }
            errFile = refused.isEmpty() ? null : errorFile(sheet, head.getLastCellNum(), refused, logId);
        } catch (Exception e) {
            errors.add(e.getMessage());
        }
        JSONObject logger = new JSONObject(true).fluentPut("total", total).fluentPut("failed", Math.min(errors.size(), total))
                .fluentPut("errors", errors).fluentPut("errFile", errFile);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(logId), "bos_importlog");
        log.set("importstatus", "1");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("total", total);
        log.set("failed", logger.getIntValue("failed"));
        log.set("data", new JSONObject().fluentPut("info", new JSONObject().fluentPut(formId, logger)).toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * The template's head rows and the refused rows, each reason in a column after the last (captioned in the names
     * row), stored in the file store; the file's download URL.
     */
    private static String errorFile(Sheet sheet, int reasonColumn, Map<Integer, String> refused, String logId) throws IOException {
        DataFormatter text = new DataFormatter();
        List<Integer> rows = new ArrayList<>(List.of(0, 1, 2, 3));
        rows.addAll(refused.keySet());
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet errors = book.createSheet(sheet.getSheetName());
            for (int i = 0; i < rows.size(); i++) {
                Row from = sheet.getRow(rows.get(i));
                Row to = errors.createRow(i);
                for (int c = 0; from != null && c < from.getLastCellNum(); c++) {
                    to.createCell(c).setCellValue(from.getCell(c) == null ? "" : text.formatCellValue(from.getCell(c)));
                }
                if (i >= 3) {
                    to.createCell(reasonColumn).setCellValue(refused.getOrDefault(rows.get(i), "错误原因"));
                }
            }
            book.write(out);
            String path = Files.put("/bos/importlog/" + logId + "/errors.xlsx", new ByteArrayInputStream(out.toByteArray()));
            return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path;
        }
    }

    /** Saves one row; its error, or null. */
    private static String save(String formId, MainEntityType type, List<String> keys, boolean newOnly, JSONObject values) {
        JSONArray required = Meta.json(formId).getJSONArray("required");
        for (int i = 0; required != null && i < required.size(); i++) {
            String key = required.getString(i);
            if (values.keySet().stream().noneMatch(k -> k.split("\\.")[0].equals(key))) {
                return String.format("%s不能为空", type.getProperty(key).getDisplayName().getLocaleValue());
            }
        }
        DynamicObject target = null;
        if (!keys.isEmpty()) {
            QFilter filter = null;
            for (String k : keys) {
                QFilter f = new QFilter(k, "=", values.getString(k));
                filter = filter == null ? f : filter.and(f);
            }
            DynamicObject[] found = BusinessDataServiceHelper.load(formId, "id", new QFilter[] {filter});
            if (found.length > 0 && newOnly) {
                return "数据已存在";
            }
            target = found.length > 0 ? BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), formId) : null;
        }
        if (target == null) {
            target = (DynamicObject) type.createInstance();
        }
        for (String key : values.keySet()) {
            String[] path = key.split("\\.", 2);
            Prop prop = (Prop) type.getProperty(path[0]);
            if (prop == null) {
                continue;
            }
            String value = values.getString(key);
            if (path.length > 1 && "basedata".equals(prop.kind())) {
                DynamicObject[] refs = BusinessDataServiceHelper.load(prop.ref(), "id", new QFilter[] {new QFilter(path[1], "=", value)});
                if (refs.length != 1) {
                    return String.format("%s的值%s不存在", key, value);
                }
                target.set(path[0], refs[0].getPkValue());
            } else if (path.length == 1) {
                target.set(path[0], convert(prop.kind(), value));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {target});
        return null;
    }

    private static Object convert(String kind, String value) {
        switch (kind) {
            case "int":
                return Integer.valueOf(value);
            case "long":
                return Long.valueOf(value);
            case "decimal":
                return new BigDecimal(value);
            case "boolean":
                return Boolean.valueOf(value);
            default:
                return value;
        }
    }
}
