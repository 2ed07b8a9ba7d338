/*
 * Collects the rows read from a workbook. Main-sheet rows go into one list, and related-sheet rows
 * are grouped first by relation value, then by a key built from sheet name and relation value.
 * Callers feed rows one at a time through the two add methods and read the results back through
 * getters that return the live collections.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.imsc.dmw.engine.multiimport.helper.ExcelConvertHelper;
import kd.imsc.dmw.utils.StringUtil;

public class SheetDataInfoModel {

    private List<ExcelRowInfoModel> mainSheetDataRowList;

    /**
     * Outer key is the relation value, inner key comes from
     * ExcelConvertHelper.buildSheetValueMapKey(sheetName, relValue), and each list keeps its rows
     * in insertion order.
     */
    private Map<String, Map<String, List<ExcelRowInfoModel>>> relSheetRowFieldMap = new HashMap<>(16);

    public SheetDataInfoModel(){
        this.relSheetRowFieldMap = new HashMap<>(16);
        this.mainSheetDataRowList = new ArrayList<>(16);
    }

    public void addMainSheetDataRowList(ExcelRowInfoModel infoModel) {
        // Null rows are dropped, so the main list never holds null.
        if(infoModel == null){
            return;
        }
        this.mainSheetDataRowList.add(infoModel);
    }

    public void addRelSheetRowFieldMap(String relValue, String sheetName, ExcelRowInfoModel infoModel) {
        // Rows with an empty relation value are discarded and never grouped.
        if(StringUtil.isEmpty(relValue)){
            return;
        }
        Map<String, List<ExcelRowInfoModel>> signSheetMap = relSheetRowFieldMap.get(relValue);
        String relSheetValue = ExcelConvertHelper.buildSheetValueMapKey(sheetName, relValue);
        // The first row for a relation value creates its inner map holding a one-row list, and
        // later rows append. For example, two rows from sheet S with value "R1" end up as one list
        // of two under the key built from (S, "R1").
        if(!relSheetRowFieldMap.containsKey(relValue)){
            List<ExcelRowInfoModel> rowList = new ArrayList<>(16);
            rowList.add(infoModel);
            signSheetMap = new HashMap<>(1);
            signSheetMap.put(relSheetValue, rowList);
            relSheetRowFieldMap.put(relValue, signSheetMap);
        } else {
            if(!signSheetMap.containsKey(relSheetValue)){
                List<ExcelRowInfoModel> rowList = new ArrayList<>(16);
                rowList.add(infoModel);
                signSheetMap.put(relSheetValue, rowList);
            } else {
                signSheetMap.get(relSheetValue).add(infoModel);
            }
        }
    }

    public List<ExcelRowInfoModel> getMainSheetDataRowList() {
        return mainSheetDataRowList;
    }

    public Map<String, Map<String, List<ExcelRowInfoModel>>> getRelSheetRowFieldMap() {
        return relSheetRowFieldMap;
    }
}
