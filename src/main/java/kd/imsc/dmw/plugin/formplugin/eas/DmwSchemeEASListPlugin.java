/*
 * Lets the base tree list refresh the node first, then puts order=id into the tree model's query
 * parameters, so queries built from those parameters are ordered by id.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

public class DmwSchemeEASListPlugin extends AbstractImbdBdTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        TreeListModel model = (TreeListModel) this.getTreeModel();
        model.getQueryParas().put("order", "id");
    }
}
