/*
 * Carries what was read from an import template: a map from sheet name to that sheet's field list,
 * and the list of sheet names. Both stay null until set.
 */
package kd.imsc.dmw.engine.multiimport.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class ImportTemplateReadInfoModel {

    private Map<String, List<ExcelFieldInfoModel>> sheetTemplateMap;

    private List<String> sheetNameList;

    public Map<String, List<ExcelFieldInfoModel>> getSheetTemplateMap() {
        return sheetTemplateMap;
    }

    public void setSheetTemplateMap(Map<String, List<ExcelFieldInfoModel>> sheetTemplateMap) {
        this.sheetTemplateMap = sheetTemplateMap;
    }

    public void setSheetNameList(List<String> sheetNameList) {
        this.sheetNameList = sheetNameList;
    }

    public List<String> getSheetNameList() {
        return sheetNameList;
    }

    /**
     * Serialises the model with fastjson through its getters, so the output shows both
     * collections.
     */
    @Override
    public String toString(){
        return JSONObject.toJSONString(this);
    }
}
