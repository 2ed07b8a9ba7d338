/*
 * Keeps one SheetDataInfoModel per form id, stored in one of two maps depending on whether the id
 * is among the ten fixed ids in isSysSet. setSheetDataInfoModel creates an entry only when none
 * exists, so repeated calls keep the first model. Lookups for an id that was never set return
 * null.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.HashMap;
import java.util.Map;

public class AllEntityDataInfoModel {
    private Map<String, SheetDataInfoModel> sysSheetDataMap = new HashMap<>(16);

    private Map<String, SheetDataInfoModel> sheetDataMap = new HashMap<>(16);

    public void setSheetDataInfoModel(String formId) {
        if(this.isSysSet(formId)) {
            if(!sysSheetDataMap.containsKey(formId)) {
                sysSheetDataMap.put(formId, new SheetDataInfoModel());
            }
        } else if(!sheetDataMap.containsKey(formId)) {
            sheetDataMap.put(formId, new SheetDataInfoModel());
        }
    }

    public SheetDataInfoModel getSheetDataInfoModelByFormId(String formId) {
         if(this.isSysSet(formId)) {
             return sysSheetDataMap.get(formId);
         }
         return sheetDataMap.get(formId);
    }

    /**
     * A null formId makes the string switch throw NullPointerException; matching is exact and
     * case-sensitive.
     */
    private boolean isSysSet(String formId) {
        switch (formId) {
            case "bd_material":
            case "bd_materialpurchaseinfo":
            case "bd_materialsalinfo":
            case "bd_materialinventoryinfo":
            case "bd_materialmftinfo":
            case "mpdm_materialplan":
            case "bd_inspect_cfg":
            case "bd_materialcalinfo":
            case "bd_customer":
            case "bd_supplier":
                return true;
            default:
                return false;
        }
    }

}
