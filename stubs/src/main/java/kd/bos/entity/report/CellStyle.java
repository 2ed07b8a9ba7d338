// Stand-in for the platform's grid cell style, written for this project's callers; not the platform itself.
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;
    private Integer row;
    private String backColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
