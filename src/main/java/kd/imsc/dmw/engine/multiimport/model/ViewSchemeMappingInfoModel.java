/*
 * Plain holder for a view scheme's mapping settings. The multi-sheet setting, sheet relation
 * value, import way and key fields are kept as raw strings, alongside a field mapping map, a list
 * of FieldMappingModel rows and a nested formula description map. Every field starts null and is
 * written and read only through its setter and getter, with no checks. Collections passed in are
 * stored by reference, so the caller and this model share them.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.List;
import java.util.Map;

public class ViewSchemeMappingInfoModel {

    private String mulSheets;

    private String sheetReleValue;

    private String importWay;

    private String keyFields;

    private Map<String, String> fieldMappingValue;

    /**
     * Stored in the order given; each row's own order value is not applied here.
     */
    private List<FieldMappingModel> fieldMappingModelList;

    private Map<String, Map<String, String>> formulaDescMap;

    public String getMulSheets() {
        return mulSheets;
    }

    public void setMulSheets(String mulSheets) {
        this.mulSheets = mulSheets;
    }

    public String getSheetReleValue() {
        return sheetReleValue;
    }

    public void setSheetReleValue(String sheetReleValue) {
        this.sheetReleValue = sheetReleValue;
    }

    public String getImportWay() {
        return importWay;
    }

    public void setImportWay(String importWay) {
        this.importWay = importWay;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public Map<String, String> getFieldMappingValue() {
        return fieldMappingValue;
    }

    public void setFieldMappingValue(Map<String, String> fieldMappingValue) {
        this.fieldMappingValue = fieldMappingValue;
    }

    public List<FieldMappingModel> getFieldMappingModelList() {
        return fieldMappingModelList;
    }

    public void setFieldMappingModelList(List<FieldMappingModel> fieldMappingModelList) {
        this.fieldMappingModelList = fieldMappingModelList;
    }

    public Map<String, Map<String, String>> getFormulaDescMap() {
        return formulaDescMap;
    }

    public void setFormulaDescMap(Map<String, Map<String, String>> formulaDescMap) {
        this.formulaDescMap = formulaDescMap;
    }
}
