// Stand-in for the platform's event before a form closes, written for this project's callers; not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The stand-in asks nothing about unsaved fields when a page closes. */
    public void setSkipNoField(boolean skipNoField) {
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
