// Stand-in for the platform's form view, written for this project's callers; not the platform itself.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Implemented by the stand-in's form host (kd.bos.mvc.form.FormView).
 */
public interface IFormView {

    <T> T getControl(String key);

    Control getRootControl();

    void createControlIndex(List<?> controls);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    <T> T getService(Class<T> type);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operationKey);

    void openUrl(String url);

    void download(String url);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    /** The messages of an operation's result. */
    void showOperationResult(OperationResult result);

    void setFormTitle(LocaleString title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void previewAttachment(Map<String, Object> attachment);

    /** The open view of that page id, without running its plug-ins; null when no such page is open. */
    IFormView getViewNoPlugin(String pageId);

    void activate();

    String getEntityId();

    void showMessage(String message);

    void showMessage(String title, String content, MessageTypes type);

    void showErrMessage(String message, String detail);

    /** Sends the other view's pending client actions along with this view's. */
    void sendFormAction(IFormView view);
}
