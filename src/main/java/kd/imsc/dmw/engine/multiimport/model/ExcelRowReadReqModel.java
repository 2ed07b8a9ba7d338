/*
 * Request to read one named sheet from a given start row; both values are fixed at construction,
 * since there are no setters.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 解析Excel某个sheet页从某行开始的数据.
 */
public class ExcelRowReadReqModel {
    // 解析文件的sheet名称
    private String sheetName;

    //Sheet页解析开始行
    private int startIndex;

    public ExcelRowReadReqModel(String sheetName, int startIndex) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
