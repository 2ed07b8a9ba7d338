// Stand-in for the platform's export service, written for this project's callers; not the platform itself.
package kd.bos.mservice.svc.expt;

import com.alibaba.fastjson.JSONArray;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.web.actions.export.ExportActionResult;
import standin.Meta;
import standin.Prop;

/**
 * The standard import template of a form, made from its metadata: row 0 names each part where it starts
 * ("<name> # <entity or entry key>", the header first, then each entry), row 2 holds the field keys (an
 * entry's as "entry.field") and row 3 their captions, "*" before those the metadata lists as "required".
 */
public class ExportServiceImpl {

    public ExportActionResult doExportAction(String exportType, String taskId, String templateId, boolean exportSrcBillType,
            String moduleId, String formId, String fileName, Object selectedRows, Object filter) {
        MainEntityType type = Meta.type(formId);
        JSONArray required = Meta.json(formId).getJSONArray("required");
        SXSSFWorkbook book = new SXSSFWorkbook();
        SXSSFSheet sheet = book.createSheet(formId);
        SXSSFRow[] rows = new SXSSFRow[4];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = sheet.createRow(i);
        }
        String name = Meta.json(formId).getString("name");
        int column = part(rows, 0, (name == null ? formId : name) + " # " + formId, type, "", required);
        for (IDataEntityProperty p : type.getProperties()) {
            Prop entry = (Prop) p;
            if ("entry".equals(entry.kind())) {
                column = part(rows, column, caption(entry) + " # " + entry.getName(), entry.itemType(), entry.getName() + ".", required);
            }
        }
        return new ExportActionResult(true, book);
    }

    private static int part(SXSSFRow[] rows, int column, String partName, DynamicObjectType type, String prefix, JSONArray required) {
        rows[0].createCell(column).setCellValue(partName);
        for (IDataEntityProperty p : type.getProperties()) {
            Prop prop = (Prop) p;
            if ("id".equals(prop.getName()) || "entry".equals(prop.kind()) || "seq".equals(prop.getName())) {
                continue;
            }
            boolean must = required != null && required.contains(prefix + prop.getName());
            rows[2].createCell(column).setCellValue(prefix + prop.getName());
            rows[3].createCell(column).setCellValue((must ? "*" : "") + caption(prop));
            column++;
        }
        return column;
    }

    /** Every part and column has a name, as on the platform: one without a caption shows its key. */
    private static String caption(Prop prop) {
        String caption = prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue();
        return caption == null || caption.isEmpty() ? prop.getName() : caption;
    }
}
