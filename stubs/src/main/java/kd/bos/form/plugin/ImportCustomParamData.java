// Stand-in for the platform's custom params of the import start page, written for this project's callers; not the platform itself.
package kd.bos.form.plugin;

import kd.bos.form.FormShowParameter;

/**
 * Read from the page's custom params "BillFormId", "ListName", "ServiceAppId" and "CheckRightAppId".
 */
public class ImportCustomParamData {

    private final FormShowParameter parameter;

    ImportCustomParamData(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public String getBillFormId() {
        return parameter.getCustomParam("BillFormId");
    }

    public String getListName() {
        return parameter.getCustomParam("ListName");
    }

    public String getServiceAppId() {
        return parameter.getCustomParam("ServiceAppId");
    }

    public String getCheckrightappid() {
        return parameter.getCustomParam("CheckRightAppId");
    }
}
