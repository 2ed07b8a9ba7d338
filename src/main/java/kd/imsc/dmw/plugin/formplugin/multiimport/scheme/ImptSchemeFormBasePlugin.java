/*
 * Import scheme form. When the multi-select tarmeta changes, it adds an entryentity row for each
 * newly picked item, keyed by its id, and skips ids that were in the old value or already sit on a
 * row. Clicking relpropname opens ide_fieldselect as a modal, passing the current row's target
 * form id and a serialized property tree of that entity. The close callback uses the same key as
 * its action id and writes the returned text into relpropname. The add path runs from
 * fillSchemeDetail through transMap and filterNewAdd to addEntryRow. Removing items from tarmeta
 * never removes rows.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

public class ImptSchemeFormBasePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // 更新目标实体字段选择监听
        addClickListeners("relpropname");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change is used; properties other than tarmeta fall through to the default
        // branch and are ignored.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        final String name = e.getProperty().getName();
        switch (name) {
            case "tarmeta":
                fillSchemeDetail(newValue, oldValue);
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // The current entry row decides which target form's fields are offered in the picker.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 打开目标实体字段选择界面
        if ("relpropname".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_fieldselect");
            Object data = this.getModel().getValue("billentity", entryCurrentRowIndex);
            // Nothing opens when the current row has no billentity.
            if (data == null) {
                return;
            }
            String formId = ((DynamicObject)data).getString("target_formid");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);

            // The click key doubles as the action id, so closedCallBack can route the returned
            // value back to relpropname.
            CloseCallBack cb = new CloseCallBack(this, key);
            showParameter.setCloseCallBack(cb);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("formId", formId);

            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(true);
            option.setOnlyPhysicsField(false);
            // Because of the option flags above, the tree includes the primary key field and
            // fields that are not physical columns.
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);
            String nodesJson = SerializationUtils.toJsonString(treeNode);
            showParameter.getCustomParams().put("treenodes", nodesJson);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast to a HashMap, and the chosen field's text is read from its text
        // key.
        HashMap<String,Object> returnData = (HashMap)closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        switch (actionId) {
            case "relpropname":
                getModel().setValue("relpropname", returnData.get("text"));
                break;
            default:
        }

    }

    /**
     * 填充实体分录
     */
    private void fillSchemeDetail(Object newValue, Object oldValue) {

        // A cleared selection adds nothing, and existing rows are left as they are.
        if (newValue == null) {
            return;
        }
        MulBasedataDynamicObjectCollection newCollection = (MulBasedataDynamicObjectCollection)newValue;
        MulBasedataDynamicObjectCollection oldCollection = null;
        if (oldValue != null) {
            oldCollection = (MulBasedataDynamicObjectCollection)oldValue;
        }
        // 转为以基础资料ID为键的Map
        Map<String, DynamicObject> newMap = transMap(newCollection);
        Map<String, DynamicObject> oldMap = null;
        if (oldCollection != null) {
             oldMap = transMap(oldCollection);
        }

        // Only ids missing from the old selection and from the existing rows get rows. For example,
        // old {1,2} and new {2,3} adds a row for 3.
        Map<String, DynamicObject> newAddMap = new HashMap<>(filterNewAdd(newMap, oldMap));
        // Keys are compared as strings, so the primary key value is converted with String.valueOf
        // to match the keys built by transMap.
        for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
            DynamicObject billEntity = row.getDynamicObject("billentity");
            if (billEntity != null) {
                newAddMap.remove(String.valueOf(billEntity.getPkValue()));
            }
        }
        // Nothing is created when every new id is already present.
        if (!ObjectUtils.isEmpty(newAddMap)) {
            addEntryRow(newAddMap);
        }
    }

    private Map<String, DynamicObject> filterNewAdd(Map<String, DynamicObject> newMap, Map<String,
        DynamicObject> oldMap) {
        if (ObjectUtils.isEmpty(newMap)) {
            return Collections.emptyMap();
        }
        // With no old selection, every new id counts as added.
        if (ObjectUtils.isEmpty(oldMap)) {
            return newMap;
        }
        Map<String, DynamicObject> result = new HashMap<>(16);
        newMap.forEach((k, v) -> {
            if (!oldMap.containsKey(k)) {
                result.put(k,v);
            }
        });
        return result;
    }

    private Map<String, DynamicObject> transMap(MulBasedataDynamicObjectCollection collection) {
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObject> result = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            // The key is the referenced id and the value is the referenced data object; if an id
            // appears twice, the later entry wins.
            String id = dynamicObject.getString("fbasedataid_id");
            DynamicObject data = dynamicObject.getDynamicObject("fbasedataid");
            result.put(id, data);
        }
        return result;
    }

    private void addEntryRow(Map<String, DynamicObject> newAddMap) {
        if (ObjectUtils.isEmpty(newAddMap)){
            return;
        }
        // Each row sets only billentity, to the id; for example, two new ids give two rows,
        // ordered by HashMap iteration rather than by selection order.
        TableValueSetter fieldEntryVs = new TableValueSetter(new String[] {"billentity"});
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in init mode between beginInit and endInit, and the view is then
        // refreshed so the grid shows them.
        model.beginInit();
        newAddMap.forEach((k,v)-> {
            fieldEntryVs.addRow(new Object[] {k});
        });
        model.batchCreateNewEntryRow("entryentity", fieldEntryVs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
