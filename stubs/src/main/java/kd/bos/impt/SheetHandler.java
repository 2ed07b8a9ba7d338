// Stand-in for the platform's Excel sheet handler, written for this project's callers; not the platform itself.
package kd.bos.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one sheet's XML at a time: each row's cell texts (by 0-based column) and styles (a JSON
 * object per cell whose "fmt" is the cell's number format, empty for General) go to handleRow.
 */
public abstract class SheetHandler extends DefaultHandler {

    private SharedStringsTable sharedStrings;
    private StylesTable styles;
    private String sheetName;
    private Set<?> sheetNames;
    private final Map<String, CommentsTable> comments = new HashMap<>();
    private boolean interrupt;

    private ParsedRow row;
    private int column;
    private String cellType;
    private int cellStyle;
    private StringBuilder text;

    public abstract void handleRow(ParsedRow row);

    public void setSharedStringsTable(SharedStringsTable sharedStrings) {
        this.sharedStrings = sharedStrings;
    }

    public void setStylesTable(StylesTable styles) {
        this.styles = styles;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setSheetNames(Set<?> sheetNames) {
        this.sheetNames = sheetNames;
    }

    public void addSheetComments(String sheetName, CommentsTable table) {
        comments.put(sheetName, table);
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("row".equals(localName)) {
            row = new ParsedRow(sheetName, Integer.parseInt(attributes.getValue("r")) - 1);
        } else if ("c".equals(localName)) {
            column = columnOf(attributes.getValue("r"));
            cellType = attributes.getValue("t");
            String s = attributes.getValue("s");
            cellStyle = s == null ? -1 : Integer.parseInt(s);
            text = new StringBuilder();
        } else if (("v".equals(localName) || "t".equals(localName)) && text != null) {
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("c".equals(localName)) {
            String value = text.toString();
            if ("s".equals(cellType)) {
                value = sharedStrings.getItemAt(Integer.parseInt(value)).getString();
            } else if ("b".equals(cellType)) {
                value = "1".equals(value) ? "TRUE" : "FALSE";
            }
            JSONObject style = new JSONObject();
            String fmt = "";
            if (cellStyle >= 0 && styles != null && !"s".equals(cellType) && !"inlineStr".equals(cellType)) {
                XSSFCellStyle cs = styles.getStyleAt(cellStyle);
                fmt = cs.getDataFormat() == 0 ? "" : cs.getDataFormatString();
                fmt = fmt == null || BuiltinFormats.getBuiltinFormat(0).equals(fmt) ? "" : fmt;
            }
            style.put("fmt", fmt);
            row.data.put(column, value);
            row.styles.put(column, style);
            text = null;
        } else if ("row".equals(localName)) {
            handleRow(row);
        }
    }

    private static int columnOf(String ref) {
        int c = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            c = c * 26 + (ref.charAt(i) - 'A' + 1);
        }
        return c - 1;
    }

    /** One row of a sheet: 0-based row number, texts and styles by 0-based column. */
    public static class ParsedRow {

        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data = new HashMap<>();
        private final Map<Integer, JSONObject> styles = new HashMap<>();

        ParsedRow(String sheetName, int rowNum) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        /** The text of a 0-based column, null when the cell is absent. */
        public String get(int column) {
            return data.get(column);
        }

        /** No cell holds text. */
        public boolean isEmpty() {
            return data.values().stream().allMatch(v -> v == null || v.trim().isEmpty());
        }
    }
}
