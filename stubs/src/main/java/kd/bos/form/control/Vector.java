// Stand-in for the platform's vector (icon) upload control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Vector extends Control {

    public void addUploadListener(UploadListener listener) {
        listen(UploadListener.class, listener);
    }
}
