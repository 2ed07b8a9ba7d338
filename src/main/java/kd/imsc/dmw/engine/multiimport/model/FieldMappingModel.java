/*
 * Describes one mapping row that links a standard field (id, name and part name) to a sheet
 * column, along with a null flag, a part-head flag and an order value. Every setter returns this,
 * so a row can be built in a single chained expression.
 */
package kd.imsc.dmw.engine.multiimport.model;

public class FieldMappingModel {

    private String stdFieldId;

    private String stdFieldName;

    private String stdPartName;

    private boolean isNull;

    private String sheetField;

    private boolean isPartHead;

    /**
     * Defaults to 0 when never set, and nothing in this class sorts by it.
     */
    private int order;

    public String getStdFieldId() {
        return stdFieldId;
    }

    public FieldMappingModel setStdFieldId(String stdFieldId) {
        this.stdFieldId = stdFieldId;
        return this;
    }

    public String getStdFieldName() {
        return stdFieldName;
    }

    public FieldMappingModel setStdFieldName(String stdFieldName) {
        this.stdFieldName = stdFieldName;
        return this;
    }

    public String getStdPartName() {
        return stdPartName;
    }

    public FieldMappingModel setStdPartName(String stdPartName) {
        this.stdPartName = stdPartName;
        return this;
    }



    public boolean isNull() {
        return isNull;
    }

    /**
     * Writes the isNull field, which defaults to false like isPartHead.
     */
    public FieldMappingModel setNull(boolean aNull) {
        isNull = aNull;
        return this;
    }

    public String getSheetField() {
        return sheetField;
    }

    public FieldMappingModel setSheetField(String sheetField) {
        this.sheetField = sheetField;
        return this;
    }

    public FieldMappingModel setPartHead(boolean partHead) {
        isPartHead = partHead;
        return this;
    }

    public boolean isPartHead() {
        return isPartHead;
    }

    public int getOrder() {
        return order;
    }

    public FieldMappingModel setOrder(int order) {
        this.order = order;
        return this;
    }
}
