// Stand-in for the platform's tree list refresh event, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * The source is the list; raised each time the tree list reads its rows.
 */
public class RefreshNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
