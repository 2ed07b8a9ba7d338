// Stand-in for the platform's tree control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * What the client shows of the tree is recorded on the view: its nodes, the checked node ids ("checked")
 * and the disabled ones ("disabled"), the expanded and the focused node.
 */
public class TreeView extends Control {

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(TreeNodeClickListener.class, listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listen(TreeNodeCheckListener.class, listener);
    }

    public void deleteAllNodes() {
        record("nodes", new ArrayList<TreeNode>());
        checked().clear();
        disabled().clear();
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

    /** Sends the nodes again: each node and its children shown enabled or disabled as they say. */
    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            updateNode(node);
        }
    }

    public void updateNode(TreeNode node) {
        if (node.isDisabled()) {
            disabled().add(node.getId());
        } else {
            disabled().remove(node.getId());
        }
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            updateNode(child);
        }
    }

    /** Checks these nodes only, not their children. */
    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checked().add(node.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked().removeAll(nodeIds);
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

    /** Clicks the node as the user would: it gets the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        record("focus", nodeId);
        for (TreeNodeClickListener l : view().listeners(getKey(), TreeNodeClickListener.class)) {
            l.treeNodeClick(new TreeNodeEvent(this));
        }
    }

    public TreeState getTreeState() {
        return new TreeState((String) recorded("focus"), new ArrayList<>(checked()));
    }

    /** The stand-in host's: the ids of the checked nodes, in the order they were checked. */
    @SuppressWarnings("unchecked")
    public Set<String> checked() {
        if (recorded("checked") == null) {
            record("checked", new LinkedHashSet<String>());
        }
        return (Set<String>) recorded("checked");
    }

    /** The stand-in host's: the ids of the nodes the user cannot check. */
    @SuppressWarnings("unchecked")
    public Set<String> disabled() {
        if (recorded("disabled") == null) {
            record("disabled", new LinkedHashSet<String>());
        }
        return (Set<String>) recorded("disabled");
    }

    /** The client's state of the tree: the node the user clicked last and the checked nodes. */
    public static class TreeState {

        private final String focusNodeId;
        private final List<String> checkedNodeIds;

        TreeState(String focusNodeId, List<String> checkedNodeIds) {
            this.focusNodeId = focusNodeId;
            this.checkedNodeIds = checkedNodeIds;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The checked nodes, as a list the caller may change. */
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        /** The client sends the checked nodes as the selection of a check-box tree. */
        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checkedNodeIds);
        }
    }
}
