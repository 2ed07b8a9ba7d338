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
}
