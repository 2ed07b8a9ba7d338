// Stand-in for the platform's tree node event, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * The source is the tree; the clicked node is its focus node.
 */
public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public TreeNodeEvent(Object source) {
        super(source);
    }
}
