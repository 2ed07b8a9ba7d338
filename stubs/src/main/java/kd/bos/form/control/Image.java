// Stand-in for the platform's image upload control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * A plug-in may hand it files itself: their upload listeners hear of them as of files the user uploaded, each
 * file as its URL.
 */
public class Image extends Control {

    public void addUploadListener(UploadListener listener) {
        listen(UploadListener.class, listener);
    }

    public void beforeUpload(List<Map<String, Object>> files) {
        for (UploadListener l : view().listeners(getKey(), UploadListener.class)) {
            l.beforeUpload(new BeforeUploadEvent(this));
        }
    }

    public void upload(List<Map<String, Object>> files) {
        UploadEvent evt = new UploadEvent(this, files.stream().map(f -> f.get("url")).toArray());
        for (UploadListener l : view().listeners(getKey(), UploadListener.class)) {
            l.upload(evt);
        }
    }
}
