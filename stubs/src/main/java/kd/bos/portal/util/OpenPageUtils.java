// Stand-in for the platform's helper that opens pages of the portal, written for this project's callers; not the platform itself.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {

    /**
     * Opens the app's home page (params "appmainnumber") in a new main tab of the view; its page id is the app
     * number followed by the view's page id.
     */
    public static void openApp(String appNumber, Object menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("appmainnumber"));
        parameter.setAppId(appNumber);
        parameter.setPageId(appNumber + view.getPageId());
        parameter.getCustomParams().putAll(params);
        parameter.getCustomParams().remove("view");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
