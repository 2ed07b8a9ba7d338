/*
 * Maintains a module record's ordering and defaults while it is edited. Creating new data, or
 * changing parent or type, recomputes sortnum as one more than the highest stored sortnum in the
 * record's group in dmw_module_eas. Choosing a bizapp copies its number and name onto the record.
 * The relymodule picker is filtered so the record cannot pick itself.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

public class ModuleEditPlugin extends AbstractImbdBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this class as the F7 listener for relymodule, so beforeF7Select below gets the
        // chance to filter that picker.
        FormUtil.addF7Listener(this, "relymodule");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initSortNum();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Parent matters only for type B, whose sort numbers are counted per parent, but a
            // change to either field can move the record into a different group, so both
            // recompute.
            case "parent":
            case "type":
                this.initSortNum();
                break;
            case "bizapp":
                this.bizAppChanged();
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("relymodule".equals(name)) {
            // Keeps the record being edited out of its own dependency list by filtering on its
            // primary key.
            Object pkValue = getModel().getDataEntity().getPkValue();
            QFilter qFilter = new QFilter("id", "!=", pkValue);
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    private void bizAppChanged() {
        DynamicObject bizapp = (DynamicObject) this.getModel().getValue("bizapp");
        if (bizapp != null) {
            this.getModel().setValue("number", bizapp.getString("number"));
            this.getModel().setValue("name", bizapp.getString("name"));
        } else {
            // Clearing bizapp also clears the copied number and name rather than leaving the old
            // bizapp's values.
            this.getModel().setValue("number", null);
            this.getModel().setValue("name", null);
        }
    }

    private void initSortNum() {
        // Types other than A and B keep this default of 1.
        int sortNum = 1;
        String type = (String) this.getModel().getValue("type");
        if ("A".equals(type)) {
            QFilter typeA = new QFilter("type", "=", "A");
            sortNum = this.getSortNum(typeA);
        } else if ("B".equals(type)) {
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            // A type B module without a parent has no group to count within, so it starts at 1
            // without querying.
            if (parent == null) {
                this.getModel().setValue("sortnum", 1);
                return;
            }
            QFilter typeB = new QFilter("type", "=", "B");
            typeB.and("parent", "=", parent.getPkValue());
            sortNum = this.getSortNum(typeB);
        }
        this.getModel().setValue("sortnum", sortNum);
    }

    private int getSortNum(QFilter type) {
        // Fetches only the single highest sortnum that matches the filter. For example, if the
        // largest stored value is 5 the result is 6, and with no matching rows the result is 1.
        DynamicObjectCollection query = QueryServiceHelper.query("dmw_module_eas", "sortnum", type.toArray(), "sortnum desc", 1);
        if (CollectionUtils.isEmpty(query)) {
            return 1;
        }
        return query.get(0).getInt("sortnum") + 1;
    }
}
