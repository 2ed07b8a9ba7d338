/*
 * Plain holder for one Excel header cell: its position, value and owning sheet, plus an optional
 * comment, built through getInstance and setters.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * Excel表头单元格信息：行、列、列字母、值、页签编号与名称
 */
public class ExcelFieldInfoModel {

    private int row;

    private int column;

    private String columnLetter;

    private String value;

    private String sheetNumber;

    private String sheetName;

    private String comment;

    /**
     * Returns a fresh empty instance each call; all fields start at 0 or null.
     */
    public static ExcelFieldInfoModel getInstance() {
        return new ExcelFieldInfoModel();
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getColumnLetter() {
        return columnLetter;
    }

    public void setColumnLetter(String columnLetter) {
        this.columnLetter = columnLetter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * 按列与值比较模板和数据文件的表头
     */
    @Override
    public String toString() {
        // Row, letter and sheet are left out, so cells with the same column and value print alike.
        // For example, column 2 with value Code gives ExcelFieldInfoModel{column=2, value=Code} on
        // any sheet.
        return "ExcelFieldInfoModel{column=" + column + ", value=" + value + "}";
    }
}
