// Stand-in for the platform's list view, written for this project's callers; not the platform itself.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Orm;

/**
 * The rows of the bill form's entity that pass the list's filters (and its linked primary keys, when
 * given, and those its plug-ins add in setFilter, in their order); the list plug-ins are the metadata's "listPlugins". A list has no data model.
 */
public class ListView extends FormView implements IListView {

    private final ListShowParameter listParameter;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, parameter.getBillFormId());
        this.listParameter = parameter;
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    protected void createModel(DynamicObject loaded) {
        refresh();
    }

    @Override
    public void refresh() {
        ListFilterParameter filters = listParameter.getListFilterParameter();
        List<QFilter> all = new ArrayList<>(filters.getQFilters());
        all.add(filters.getFilter());
        SetFilterEvent setFilter = new SetFilterEvent(this);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
            }
        }
        all.addAll(setFilter.getQFilters());
        LinkQueryPkIdCollection linked = listParameter.getLinkQueryPkIdCollection();
        if (linked != null) {
            all.add(new QFilter("id", "in", linked));
        }
        rows.clear();
        rows.addAll(Orm.load(getEntityId(), all.toArray(new QFilter[0])));
        if (setFilter.getOrderBy() != null) {
            List<Object> order = new ArrayList<>();
            for (DynamicObject o : Orm.query(getEntityId(), "id", all.toArray(new QFilter[0]), setFilter.getOrderBy(), -1)) {
                order.add(o.get("id"));
            }
            rows.sort(Comparator.comparingInt(o -> order.indexOf(o.getPkValue())));
        }
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(new RefreshNodeEvent(this));
            }
        }
        Object order = treeModel.getQueryParas().get("order");
        if (order != null) {
            rows.sort(Comparator.comparingLong(r -> r.getLong((String) order)));
        }
        selected.removeIf(r -> rows.stream().noneMatch(o -> o.getPkValue().equals(r.getPrimaryKeyValue())));
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    /** The list shows its rows again, read anew. */
    @Override
    public void updateView() {
        refresh();
    }

    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow r : selected) {
            data.add(Orm.loadById(getEntityId(), r.getPrimaryKeyValue()));
        }
        return data.toArray(new DynamicObject[0]);
    }

    // ---- the stand-in host's side of the list ----

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }
}
