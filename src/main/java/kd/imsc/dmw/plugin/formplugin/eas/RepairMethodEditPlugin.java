/*
 * Lets the user pick one repair method for a check item. beforeBindData fills the entry grid from
 * the checkItemEntries map passed by the caller, one row per map entry. Clicking btnok returns the
 * chosen row's fields to the parent and closes the dialog; with nothing selected it shows a tip
 * and the dialog stays open.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class RepairMethodEditPlugin extends ImbdDymicTplEditPlugin {
    private static final String REPAIR_METHOD_ENTRYENTITY = "repairmethodentryentity";
    private static final String BTN_OK = "btnok";
    private static final String NAME = "name";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 修复方法 [key:修复id,value:[修复逻辑说明;是否可修复;修复的社区;修复页面] ]
        Map<Object, Map<String, Object>> repairMethod = (Map<Object, Map<String, Object>>) formShowParameter.getCustomParam("checkItemEntries");
        DynamicObjectCollection repairEntryEntity = this.getModel().getEntryEntity(REPAIR_METHOD_ENTRYENTITY);
        // Each map key becomes the row's repairids value and the inner map supplies the other four
        // fields; rows appear in the map's iteration order.
        for (Map.Entry<Object, Map<String, Object>> entry : repairMethod.entrySet()) {
            DynamicObject repairEntry = repairEntryEntity.addNew();
            repairEntry.set("repairids", entry.getKey());
            Map<String, Object> map = entry.getValue();
            //描述|是否可修复|修复的社区|修复页面从父页面获取
            repairEntry.set(NAME, map.get("repairillust"));
            repairEntry.set("issupportrepair", map.get("issupportrepair"));
            repairEntry.set("community", map.get("community"));
            repairEntry.set("repairpage", map.get("repairpage"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {
            EntryGrid entryGrid = this.getControl(REPAIR_METHOD_ENTRYENTITY);
            // Only the first selected row is used; any other selected rows are ignored.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择修复逻辑说明", "RepairMethodEditPlugin_0", "imsc-dmw-platform", new Object[0]));
            } else {
                // The returned keys match those read in beforeBindData, with NAME mapped back to
                // repairillust, so the parent receives the same shape of data it sent.
                Map<String, Object> map = new HashMap<>(2);
                DynamicObjectCollection repairEntryEntity = this.getModel().getEntryEntity(REPAIR_METHOD_ENTRYENTITY);
                map.put("repairillust", repairEntryEntity.get(selectRows[0]).getString(NAME));//修复逻辑说明
                map.put("repairids", repairEntryEntity.get(selectRows[0]).get("repairids"));//修复id
                map.put("issupportrepair", repairEntryEntity.get(selectRows[0]).get("issupportrepair"));//是否可修复
                map.put("community", repairEntryEntity.get(selectRows[0]).getString("community"));//修复的社区
                map.put("repairpage", repairEntryEntity.get(selectRows[0]).get("repairpage"));//修复页面
                // 将选中的修复方法返回父页面
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }
}
