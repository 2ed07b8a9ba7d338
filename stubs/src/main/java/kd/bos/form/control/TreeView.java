// Stand-in for the platform's tree control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(TreeNodeClickListener.class, listener);
    }

    public void deleteAllNodes() {
        record("nodes", new ArrayList<TreeNode>());
    }

    @SuppressWarnings("unchecked")
    public void addNode(TreeNode node) {
        List<TreeNode> nodes = (List<TreeNode>) recorded("nodes");
        if (nodes == null) {
            nodes = new ArrayList<>();
            record("nodes", nodes);
        }
        nodes.add(node);
    }

    public void expand(String nodeId) {
        record("expanded", nodeId);
    }

    /** The node is shown (its ancestors expanded). */
    @SuppressWarnings("unchecked")
    public void showNode(String nodeId) {
        List<String> shown = (List<String>) recorded("shown");
        if (shown == null) {
            shown = new ArrayList<>();
            record("shown", shown);
        }
        shown.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        record("focus", node.getId());
    }

    /** The node is clicked, as the user would, and becomes the focus. */
    public void treeNodeClick(String parentId, String nodeId) {
        record("focus", nodeId);
        record("clicked", nodeId);
    }

    public TreeState getTreeState() {
        return new TreeState((String) recorded("focus"));
    }

    /** The client's state of the tree: the node the user clicked last. */
    public static class TreeState {

        private final String focusNodeId;

        TreeState(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
