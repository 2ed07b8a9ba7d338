// Stand-in for the platform's arguments of a control lookup, written for this project's callers; not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * Raised when a control key is first looked up; a plug-in may supply the control.
 */
public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private transient Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
