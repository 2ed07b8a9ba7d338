// Stand-in for the platform's attachment panel metadata, written for this project's callers; not the platform itself.
package kd.bos.metadata.form.control;

public class AttachmentPanelAp {

    private final String key;

    public AttachmentPanelAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
