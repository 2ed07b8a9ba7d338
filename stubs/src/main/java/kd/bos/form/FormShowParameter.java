// Stand-in for the platform's parameter for showing a form, written for this project's callers; not the platform itself.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new HashMap<>(8);
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String appId;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private final List<String> custPlugins = new ArrayList<>(2);

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app that serves the form: its own app on the stand-in. */
    public String getServiceAppId() {
        return appId;
    }

    /** A new parameter has a fresh page id. */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** A plug-in class the form gets beside those of its metadata. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }
}
