// Stand-in for the platform's tree model of a tree list, written for this project's callers; not the platform itself.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode createRootNode();

    void setRoot(TreeNode root);

    void setCurrentNodeId(String nodeId);
}
