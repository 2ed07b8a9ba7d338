/*
 * Holds how one workbook's sheets map onto import targets: a main sheet with its target form, the
 * field that relates rows across sheets, the related sheet names, a sheet-to-form lookup and lists
 * of custom field mappings keyed by string. The constructor sets the four scalar and list
 * settings, while both maps start empty and are filled later through putFormIdMap or by replacing
 * customFieldMap. Getters hand out the live collections, so a caller that edits them edits this
 * model.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelSheetMappingModel {

    private String mainSheetName;

    private String targetFormId;

    private String sheetRelField;

    /**
     * Sheet name to form id, written only through putFormIdMap, which keeps the first form id
     * given for each sheet.
     */
    private Map<String, String> formIdMap = new HashMap<>(16);

    /**
     * No default list is created, so this is whatever the constructor or setter received, null
     * included.
     */
    private List<String> relSheetNameList;

    private Map<String, List<ExcelFieldMappingInfoModel>> customFieldMap = new HashMap<>(16);

    public ExcelSheetMappingModel(String mainSheetName, String targetFormId, String sheetRelField, List<String> relSheetNameList) {
        this.mainSheetName = mainSheetName;
        this.targetFormId = targetFormId;
        this.sheetRelField = sheetRelField;
        this.relSheetNameList = relSheetNameList;
    }

    public String getMainSheetName() {
        return mainSheetName;
    }

    public void setMainSheetName(String mainSheetName) {
        this.mainSheetName = mainSheetName;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }

    public List<String> getRelSheetNameList() {
        return relSheetNameList;
    }

    public void setRelSheetNameList(List<String> relSheetNameList) {
        this.relSheetNameList = relSheetNameList;
    }

    public String getSheetRelField() {
        return sheetRelField;
    }

    public void setSheetRelField(String sheetRelField) {
        this.sheetRelField = sheetRelField;
    }

    public Map<String, List<ExcelFieldMappingInfoModel>> getCustomFieldMap() {
        return customFieldMap;
    }

    public void setCustomFieldMap(Map<String, List<ExcelFieldMappingInfoModel>> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    /**
     * A repeat call for a sheet already present is ignored: putting ("A", "f1") and then ("A",
     * "f2") leaves "A" mapped to "f1".
     */
    public void putFormIdMap(String sheetName, String formId){
        if(!formIdMap.containsKey(sheetName)){
            formIdMap.put(sheetName, formId);
        }
    }

    public Map<String, String> getFormIdMap(){
        return formIdMap;
    }
}
