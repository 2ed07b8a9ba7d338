/*
 * Edits a cash-flow mapping record with the same header "org" and "entryentity" layout as the
 * account mapping form, minus the source-dimension handling. Changing org recomputes orgmark and
 * clears every row's mapping, changing tarasst refreshes or clears that row's tarasstnum and
 * mapping, and beforeF7Select filters the mapping picker by the selected orgs through
 * ConvMapHelper.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.helper.eas.ConvMapHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class ConvCashMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit cashMap = this.getControl("mapping");
        cashMap.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if("org".equals(name)){
            // eas组织
            DynamicObjectCollection newValue = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            // orgmark is set only when exactly one org is selected; otherwise it becomes null.
            if(newValue.size()==1){
                DynamicObject easOrg = newValue.get(0);
                easOrg = easOrg.getDynamicObject("fbasedataid");
                this.getModel().setValue("orgmark", easOrg.get("number"));
            }else{
                this.getModel().setValue("orgmark",null);
            }
            // Mappings chosen under the old org set would no longer match the picker filter, so
            // all rows are cleared and the grid redrawn.
            for (DynamicObject item : entryEntity) {
                item.set("mapping",null);
            }
            this.getView().updateView("entryentity");
        }else if ("tarasst".equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Clearing the target empties tarasstnum and drops the row's mapping.
            if(newValue!=null){
                entryEntity.get(rowIndex).set("tarasstnum", newValue.get("number"));
            }else{
                //清新目标核算维度相关字段
                entryEntity.get(rowIndex).set("tarasstnum", "");
                entryEntity.get(rowIndex).set("mapping",null);
            }
            this.getView().updateView("entryentity");
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Reads the org selection at the moment the picker opens, so the filter follows later org
        // changes.
        DynamicObjectCollection easOrges = (DynamicObjectCollection) getModel().getValue("org");
        QFilter qFilter = ConvMapHelper.getEasOrgFilter(easOrges);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
}
