/*
 * Writes a single-sheet .xlsx workbook in memory from a header list and rows of mixed values. It
 * stores the bytes in the platform temporary file cache and opens the returned URL in the given
 * view. setCellValue picks the typed POI setter for each value.
 */
package kd.imsc.dmw.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExportHelper {
    private static final Log logger = LogFactory.getLog(ExcelExportHelper.class);

    /**
     * Row 0 holds the headers in a grey, wrapped style, and each map value becomes one data row
     * starting at row 1. The map keys are never written. Row order follows the map's iteration
     * order, so an unordered map gives unordered rows. Every used column gets width 6000, in POI's
     * units of 1/256 of a character.
     */
    public static void exportMapToExcel(String name, List<String> headData, Map<String, List<Object>> dataMap, IFormView view) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(name);
        CellStyle headStyle = workbook.createCellStyle();
        headStyle.setWrapText(true);
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < headData.size(); i++) {
            Cell cell = headerRow.createCell(i);
            setCellValue(cell, headData.get(i));
            cell.setCellStyle(headStyle);
            sheet.setColumnWidth(i, 6000); // Set column width
        }
        CellStyle style = workbook.createCellStyle();
        style.setWrapText(true);
        int rowIndex = 1;
        // A row longer than headData still writes its extra cells, which then sit under no header.
        for (List<Object> rowData : dataMap.values()) {
            Row row = sheet.createRow(rowIndex++);
            int columnIndex = 0;
            for (Object cellData : rowData) {
                Cell cell = row.createCell(columnIndex);
                setCellValue(cell, cellData);
                cell.setCellStyle(style);
                sheet.setColumnWidth(columnIndex++, 6000); // Set column width
            }
        }

        StringBuilder fileName = new StringBuilder(name).append(".xlsx");
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            workbook.write(byteArrayOutputStream);
            byte[] array = byteArrayOutputStream.toByteArray();
            InputStream ins = new ByteArrayInputStream(array);
            // The workbook bytes are wrapped in a stream and handed to the temp file cache,
            // together with the 5000 argument. The view is then told to open the returned URL.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName.toString(), ins, 5000);
            view.openUrl(url);
        } catch (Exception e) {
            // Any failure while writing, caching or opening is logged and rethrown as a
            // KDException with the downloadFailed code.
            logger.error(e);
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("ExcelExportHelper error:%s.", e.getMessage()));
        }
    }

    /**
     * String, Integer, Double and Boolean go to the matching typed setter, so numbers stay numeric
     * in Excel. Every other type, such as Long, BigDecimal or Date, is stored as its toString
     * text. A null value reaches the final toString call and throws NullPointerException.
     */
    private static void setCellValue(Cell cell, Object cellData) {
        if (cellData instanceof String) {
            cell.setCellValue((String) cellData);
        } else if (cellData instanceof Integer) {
            cell.setCellValue((Integer) cellData);
        } else if (cellData instanceof Double) {
            cell.setCellValue((Double) cellData);
        } else if (cellData instanceof Boolean) {
            cell.setCellValue((Boolean) cellData);
        } else {
            cell.setCellValue(cellData.toString());
        }
    }
}
