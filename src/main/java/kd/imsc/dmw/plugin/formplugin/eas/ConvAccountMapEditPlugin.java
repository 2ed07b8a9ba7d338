/*
 * Edits an account mapping record with a multi-select EAS organization field "org" and an
 * "entryentity" grid of source and target assistant dimensions plus a "mapping" basedata field.
 * propertyChanged keeps dependent fields consistent: an org change recomputes orgmark and clears
 * every row's mapping, and srcasst or tarasst changes clear that row's related fields.
 * beforeF7Select narrows the mapping picker with ConvMapHelper's filter built from the selected
 * orgs, which is why an org change clears mappings picked earlier.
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

public class ConvAccountMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mappingEdit = this.getControl("mapping");
        mappingEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        switch (name) {
            case "org":
                // eas组织
                DynamicObjectCollection newEasOrg = (DynamicObjectCollection) newValue;
                // orgmark holds an org number only when exactly one org is selected; with none or,
                // for example, two selected it becomes null.
                if (newEasOrg.size() == 1) {
                    DynamicObject easOrg = newEasOrg.get(0);
                    // Each entry of the multi-select collection holds the selected org under
                    // "fbasedataid".
                    easOrg = easOrg.getDynamicObject("fbasedataid");
                    this.getModel().setValue("orgmark", easOrg.get("number"));
                } else {
                    this.getModel().setValue("orgmark", null);
                }
                // Rows are changed directly on the entity objects, so updateView is needed for the
                // grid to show the new values.
                for (DynamicObject item : entryEntity) {
                    item.set("mapping", null);
                }
                this.getView().updateView("entryentity");
                break;
            case "srcasst":
                int row = e.getChangeSet()[0].getRowIndex();
                // Setting a source dimension clears the row's target value and name; clearing it
                // clears the row's mapping.
                if (newValue != null) {
                    entryEntity.get(row).set("tarasstval", null);
                    entryEntity.get(row).set("tarasstname", null);
                } else {
                    entryEntity.get(row).set("mapping", null);
                }
                this.getView().updateView("entryentity");
                break;
            case "tarasst":
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObject newTarAsst = (DynamicObject) newValue;
                if (newTarAsst != null) {
                    // tarasstnum keeps a copy of the chosen target dimension's number; clearing
                    // the target empties it and the mapping.
                    entryEntity.get(rowIndex).set("tarasstnum", newTarAsst.get("number"));
                } else {
                    //清新目标核算维度相关字段
                    entryEntity.get(rowIndex).set("tarasstnum", "");
                    entryEntity.get(rowIndex).set("mapping",null);
                }
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObjectCollection easOrges = (DynamicObjectCollection) getModel().getValue("org");
        // The picker list shows only entries passing the filter for the orgs selected right now.
        QFilter qFilter = ConvMapHelper.getEasOrgFilter(easOrges);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
}
