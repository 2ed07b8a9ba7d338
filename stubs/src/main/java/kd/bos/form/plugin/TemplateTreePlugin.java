// Stand-in for the platform's tree list plug-in base, written for this project's callers; not the platform itself.
package kd.bos.form.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * A list with a group tree (control "treeview"): the tree is built when the list initializes; the tree's
 * root, current node and nodes are recorded on the page; the search box raises search.
 */
public class TemplateTreePlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        initTree();
    }

    protected void initTree() {
    }

    public void search(SearchEnterEvent evt) {
    }

    protected TreeNode getLocaleStringName(DynamicObject group, String textFormat, TreeNode treeNode) {
        treeNode.setText(group.getString("name"));
        return treeNode;
    }

    public ITreeListView getTreeListView() {
        return () -> getControl("treeview");
    }

    public ITreeModel getTreeModel() {
        return new ITreeModel() {
            @Override
            public TreeNode createRootNode() {
                return new TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689", getView().getFormShowParameter().getFormId());
            }

            @Override
            public void setRoot(TreeNode root) {
                TreeView tree = getControl("treeview");
                tree.deleteAllNodes();
                tree.addNode(root);
            }

            @Override
            public void setCurrentNodeId(String nodeId) {
                TreeView tree = getControl("treeview");
                tree.focusNode(new TreeNode(null, nodeId, null));
            }
        };
    }
}
