/*
 * Maps one standard entity field to a custom Excel column, optionally through a formula whose
 * operand mappings are grouped in expressionFieldMap. ExcelRowInfoModel.getFieldValue reads
 * customColumnIndex for a plain value, or the expression and expressionFieldMap for a computed
 * one. New instances come from getInstance, which copies a static prototype.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实体字段和excel字段映射类
 *
 */
public class ExcelFieldMappingInfoModel implements Serializable, Cloneable {
    /**
     * <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 1894431991802138624L;

    private static final Log logger = LogFactory.getLog(ExcelFieldMappingInfoModel.class);

    /**
     * 标准字段id
     */
    private String stdFieldKey;
    /**
     * 标准字段名称
     */
    private String stdFieldName;
    /**
     * 自定义字段id
     */
    private String customFieldKey;
    /**
     * 标准字段所在的excel列索引
     */
    private int stdColumnIndex;
    /**
     * 自定义字段所在的excel列索引
     */
    private int customColumnIndex;
    /**
     * 是否是分录字段，默认不是
     */
    private boolean fieldEntry = false;

    /**
     * 自定义excel公式
     */
    private String expression = "";

    /**
     * 存放公式对应字段映射
     */
    private Map<String, List<ExcelFieldMappingInfoModel>> expressionFieldMap;

    private String sheetName;

    /**
     * This class never changes the prototype, so every copy starts with an empty expression,
     * fieldEntry false, both column indexes at 0 and all other references null.
     */
    private static ExcelFieldMappingInfoModel mappingModel = new ExcelFieldMappingInfoModel();

    public static ExcelFieldMappingInfoModel getInstance(){
        // Object.clone makes a shallow field-by-field copy; the class implements Cloneable, and
        // the catch branch falls back to a plain new instance.
        try{
            return (ExcelFieldMappingInfoModel) ExcelFieldMappingInfoModel.mappingModel.clone();
        }catch(CloneNotSupportedException e){
            logger.error(e);
            return new ExcelFieldMappingInfoModel();
        }
    }

    /**
     * Sets the custom-side key, column and formula together; the standard-side fields and
     * expressionFieldMap are left as they were.
     */
    public void setExcelFieldMappingInfoModel(String customFieldKey, int customColumnIndex, String expression) {
        this.customFieldKey = customFieldKey;
        this.customColumnIndex = customColumnIndex;
        this.expression = expression;
    }

    public String getStdFieldKey() {
        return stdFieldKey;
    }

    public void setStdFieldKey(String stdFieldKey) {
        this.stdFieldKey = stdFieldKey;
    }

    public String getStdFieldName() {
        return stdFieldName;
    }

    public void setStdFieldName(String stdFieldName) {
        this.stdFieldName = stdFieldName;
    }

    public String getCustomFieldKey() {
        return customFieldKey;
    }

    public void setCustomFieldKey(String customFieldKey) {
        this.customFieldKey = customFieldKey;
    }

    public int getStdColumnIndex() {
        return stdColumnIndex;
    }

    public void setStdColumnIndex(int stdColumnIndex) {
        this.stdColumnIndex = stdColumnIndex;
    }

    public int getCustomColumnIndex() {
        return customColumnIndex;
    }

    public void setCustomColumnIndex(int customColumnIndex) {
        this.customColumnIndex = customColumnIndex;
    }

    public boolean isFieldEntry() {
        return fieldEntry;
    }

    public void setFieldEntry(boolean fieldEntry) {
        this.fieldEntry = fieldEntry;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * A non-empty expression makes ExcelRowInfoModel.getFieldValue evaluate a formula and iterate
     * expressionFieldMap, so that map must then be set.
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Map<String, List<ExcelFieldMappingInfoModel>> getExpressionFieldMap() {
        return expressionFieldMap;
    }

    /**
     * Keys are matched against the part of relSheetMap keys before the first dot; each list holds
     * mappings whose customColumnIndex locates the operand cells.
     */
    public void setExpressionFieldMap(Map<String, List<ExcelFieldMappingInfoModel>> expressionFieldMap) {
        this.expressionFieldMap = expressionFieldMap;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
}
