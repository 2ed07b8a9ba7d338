// Stand-in for the platform's parameter for showing a form, written for this project's callers; not the platform itself.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/**
 * Custom parameters are handed to the opened form as they were put (types kept).
 */
public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new HashMap<>(8);
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String appId;
    private String caption;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    /** Null until set: a page is new unless a subclass knows better. */
    protected OperationStatus status;
    private final List<String> custPlugins = new ArrayList<>(2);
    private boolean showTitle = true;
    private String parentFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /** The app that serves the form: its own app on the stand-in. */
    public String getServiceAppId() {
        return appId;
    }

    /** The app whose permissions the form checks: its own app on the stand-in. */
    public String getCheckRightAppId() {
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

    /** The page id of the first page of the chain of parents this page was opened from. */
    public String getRootPageId() {
        IFormView parent = parentPageId == null ? null : standin.Forms.open(parentPageId);
        return parent == null ? pageId : parent.getFormShowParameter().getRootPageId();
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OperationStatus getStatus() {
        return status == null ? OperationStatus.ADDNEW : status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** A plug-in class the form gets beside those of its metadata. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
