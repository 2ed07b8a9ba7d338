/*
 * Copies only the header row (row 0) of each parsed sheet into a streaming workbook, creating one
 * workbook sheet for each new sheet name. handleRow is called once per parsed row; rows after the
 * first are ignored. A header cell whose style carries a "fmt" value is written as a number when
 * its text parses, and as text otherwise.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReadSheetHeadRowHandler extends SheetHandler {

    private static final Log log = LogFactory.getLog(ReadSheetHeadRowHandler.class);
    private final Map<String, SXSSFSheet> sheets = new HashMap<>();
    private SXSSFWorkbook book;

    private ParsedRow currentParsedRow;

    public ReadSheetHeadRowHandler(SXSSFWorkbook book) {
        this.book = book;
        super.setInterrupt(false);
    }

    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            sheet = initSheet(row.getSheetName());
        }
        this.currentParsedRow = row;
        int currRowNum = this.currentParsedRow.getRowNum();
        handleOtherSheet(sheet, currRowNum);
    }

    private SXSSFSheet initSheet(String sheetName) {
        if (this.book == null) {
            // Without a supplied workbook, one is created whose argument, in POI, keeps a window
            // of one row in memory.
            this.book = new SXSSFWorkbook(1);
        }
        SXSSFSheet sheet = this.book.createSheet(sheetName);
        // Only the first sheet created gets column 0 widened; POI counts width in 1/256 of a
        // character, so 10000 is about 39 characters.
        if (this.sheets.isEmpty()) {
            sheet.setColumnWidth(0, 10000);
        }
        this.sheets.put(sheetName, sheet);
        return sheet;
    }

    // 仅写入表头行（第 0 行）
    private void handleOtherSheet(SXSSFSheet sheet, int currRowNum) {
        if (currRowNum > 0) {
            return;
        }
        for (Map.Entry<Integer, String> entry : currentParsedRow.getData().entrySet()) {
            Integer key = entry.getKey();
            JSONObject styleObj = (JSONObject) currentParsedRow.getStyles().get(key);
            // getRow reuses an existing row, so every cell of the header lands on the same sheet
            // row.
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(key);
            String value = entry.getValue();
            setCellVal(cell, value, styleObj);
        }
    }

    private void setCellVal(SXSSFCell cell, String val, JSONObject styleObj) {
        String fmt = styleObj.getString("fmt");
        if (StringUtils.isNotBlank(fmt)) {
            try {
                // For example, "12.50" is stored as the number 12.5, while "abc" throws, is logged
                // and is written as text.
                cell.setCellValue(new BigDecimal(val).doubleValue());
            } catch (Exception e) {
                log.error("setCellVal发生异常", e);
                cell.setCellValue(val);
            }
        } else {
            cell.setCellValue(val);
        }
    }
}
