// Stand-in for the platform's upload event, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * The uploaded files as maps ("url" in the temp-file cache, "name", "size", "uid", ...); a cancelled upload
 * is refused with its message.
 */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private boolean cancel;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    /** The key of the control the files were uploaded to. */
    public String getCallbackKey() {
        return getSource() instanceof kd.bos.form.control.Control ? ((kd.bos.form.control.Control) getSource()).getKey() : null;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
