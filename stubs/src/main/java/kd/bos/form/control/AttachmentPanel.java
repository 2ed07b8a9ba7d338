// Stand-in for the platform's attachment panel, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * The files the panel shows: those the user uploaded on the page (recorded as "data"), else the stored
 * attachments of the page's bill.
 */
public class AttachmentPanel extends Control {

    public void addUploadListener(UploadListener listener) {
        listen(UploadListener.class, listener);
    }

    /** Takes a file the user uploaded on the page off the panel. */
    @SuppressWarnings("unchecked")
    public void remove(Map<String, Object> attachment) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) recorded("data");
        if (data != null) {
            data.remove(attachment);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> data = (List<Map<String, Object>>) recorded("data");
        if (data != null) {
            return data;
        }
        Object pk = view().getModel() == null ? null : view().getModel().getDataEntity().getPkValue();
        return pk == null ? new ArrayList<>() : AttachmentServiceHelper.getAttachments(view().getEntityId(), pk, getKey());
    }
}
