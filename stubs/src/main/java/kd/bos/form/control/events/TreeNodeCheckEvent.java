// Stand-in for the platform's tree node check event, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * The source is the tree; the node the user (un)checked and whether it is now checked.
 */
public class TreeNodeCheckEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
