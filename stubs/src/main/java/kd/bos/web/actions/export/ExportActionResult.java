// Stand-in for the platform's export result, written for this project's callers; not the platform itself.
package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportActionResult {

    private final boolean success;
    private final SXSSFWorkbook workbook;

    public ExportActionResult(boolean success, SXSSFWorkbook workbook) {
        this.success = success;
        this.workbook = workbook;
    }

    public boolean isSuccess() {
        return success;
    }

    /** Why the export failed (the stand-in's exports do not fail). */
    public String getError() {
        return "";
    }

    public SXSSFWorkbook getWorkbook() {
        return workbook;
    }
}
