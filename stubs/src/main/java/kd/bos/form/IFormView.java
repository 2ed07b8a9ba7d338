// Stand-in for the platform's form view, written for this project's callers; not the platform itself.
package kd.bos.form;

import java.util.Map;

/**
 * Implemented by the stand-in's form host.
 */
public interface IFormView {

    <T> T getControl(String key);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void previewAttachment(Map<String, Object> attachment);

    String getPageId();

    /** The open view of that page id, without running its plug-ins; null when no such page is open. */
    IFormView getViewNoPlugin(String pageId);

    void activate();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getEntityId();

    void showMessage(String message);

    void showErrMessage(String message, String detail);

    /** Sends the other view's pending client actions along with this view's. */
    void sendFormAction(IFormView view);
}
