// Stand-in for the platform's tree list plug-in base, written for this project's callers; not the platform itself.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
