/*
 * Holds three lists read from a standard template: part header cells, key cells and name cells.
 * getTemplateEntryInfo finds which part a column falls under. isFieldEntry takes a key field's
 * position in keyFieldList as that column and decides whether the part names a form other than the
 * one given.
 */
package kd.imsc.dmw.engine.multiimport.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.util.StringUtils;

public class StdTemplateReadInfoModel {

    List<ExcelFieldInfoModel> partFieldList;

    List<ExcelFieldInfoModel> keyFieldList;

    List<ExcelFieldInfoModel> nameFieldList;

    public List<ExcelFieldInfoModel> getPartFieldList() {
        return partFieldList;
    }

    public void setPartFieldList(List<ExcelFieldInfoModel> partFieldList) {
        this.partFieldList = partFieldList;
    }

    public List<ExcelFieldInfoModel> getKeyFieldList() {
        return keyFieldList;
    }

    public void setKeyFieldList(List<ExcelFieldInfoModel> keyFieldList) {
        this.keyFieldList = keyFieldList;
    }

    public List<ExcelFieldInfoModel> getNameFieldList() {
        return nameFieldList;
    }

    public void setNameFieldList(List<ExcelFieldInfoModel> nameFieldList) {
        this.nameFieldList = nameFieldList;
    }


    /**
     * The backwards scan returns the value of the last part whose column is at or before
     * columnIndex, which is the enclosing part when partFieldList is in ascending column order.
     * With parts at columns 0 and 5, index 3 gives the first part's value and 7 gives the second.
     * An index before the first part's column gives null.
     */
    public String getTemplateEntryInfo(int columnIndex){
        if(columnIndex < 0){
            return null;
        }
        if(partFieldList == null || partFieldList.isEmpty()){
            return null;
        }
        for (int i = partFieldList.size() - 1; i >= 0; --i) {
            ExcelFieldInfoModel excelFieldInfoModel = partFieldList.get(i);
            if(columnIndex >= excelFieldInfoModel.getColumn()){
                return excelFieldInfoModel.getValue();
            }
        }
        return null;
    }

    public boolean isFieldEntry(String formId, ExcelFieldInfoModel keyFieldModel){
        if(StringUtils.isEmpty(formId)){
            return false;
        }
        // indexOf yields -1 for a model not in keyFieldList, and getTemplateEntryInfo turns that
        // into null, so the result is false.
        String entryInfo = getTemplateEntryInfo(keyFieldList.indexOf(keyFieldModel));
        if(StringUtils.isEmpty(entryInfo)){
            return false;
        }
        // A part value without "#" gives false. Otherwise the result is true when the trimmed text
        // after the first "#" differs from formId: "x#f2" with formId "f1" gives true, and with
        // "f2" gives false.
        String[] split = entryInfo.split("#");
        if(split.length == 1){
            return false;
        }
        return !formId.equals(split[1].trim());
    }

    @Override
    public String toString(){
        return JSONObject.toJSONString(this);
    }
}
