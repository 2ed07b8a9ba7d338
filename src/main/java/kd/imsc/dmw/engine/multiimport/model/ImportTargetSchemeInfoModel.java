/*
 * Immutable holder that pairs a target form's id and name with its scheme record as a platform
 * DynamicObject. All three values are fixed by the constructor and exposed only through getters.
 */
package kd.imsc.dmw.engine.multiimport.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportTargetSchemeInfoModel {

    private String formId;

    private String formName;

    private DynamicObject schemeInfoDyObj;

    public ImportTargetSchemeInfoModel(String formId, String formName, DynamicObject schemeInfoDyObj) {
        this.formId = formId;
        this.formName = formName;
        this.schemeInfoDyObj = schemeInfoDyObj;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public DynamicObject getSchemeInfoDyObj() {
        return schemeInfoDyObj;
    }
}
