// Stand-in for the platform's event before a form closes, written for this project's callers; not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private boolean checkDataChange = true;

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
        this.checkDataChange = checkDataChange;
    }

    /** Whether the close asks about unsaved changes (a page closed by the user does, unless a plug-in says not). */
    public boolean isCheckDataChange() {
        return checkDataChange;
    }
}
