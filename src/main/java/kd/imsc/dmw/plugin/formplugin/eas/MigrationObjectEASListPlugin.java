/*
 * Orders the migration object tree list by sort number whenever a tree node is refreshed.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * @description: 迁移对象EAS列表页插件
 */
public class MigrationObjectEASListPlugin extends AbstractImbdBdTreeListPlugin {

    /**
     * 刷新树视图的时候，设置树视图按排序号排序
     *
     * @param e RefreshNodeEvent
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel model = (TreeListModel) this.getTreeModel();
        // Putting "order" into the tree model's query parameters after the base refresh sorts the
        // list by sortnum.
        model.getQueryParas().put("order", "sortnum");
    }
}
