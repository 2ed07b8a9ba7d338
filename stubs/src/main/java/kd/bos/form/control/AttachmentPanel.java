// Stand-in for the platform's attachment panel, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/**
 * The files the user has uploaded into the panel of this page ("attachments" on the page: name, url in the
 * temp-file cache, size, uid), before anything stores them.
 */
public class AttachmentPanel extends Control {

    public void addUploadListener(UploadListener listener) {
        listen(UploadListener.class, listener);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        if (recorded("attachments") == null) {
            record("attachments", new ArrayList<Map<String, Object>>());
        }
        return (List<Map<String, Object>>) recorded("attachments");
    }
}
