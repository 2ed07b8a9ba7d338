/*
 * Drives the edit form of a migration check item whose "entryentity" grid holds repair rows,
 * keeping each row's editable fields in line with its issupportrepair flag and repairmethod value.
 * afterBindData rebuilds these locks for all rows, afterAddRow locks a new row, and
 * propertyChanged updates one row as the user edits it. Clicking the header "micro" field or a
 * row's "repairmicro" field opens a modal micro-code page, and closedCallBack writes its result
 * back using the callback id that openNewPage attached. The checkitem toolbar item opens a modal
 * test dialog only for a saved, unchanged record, passing its primary key and the rows as JSON.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * 迁移检查项编辑插件
 */
public class CheckItemEASEditPlugin extends AbstractImbdBdEditPlugin implements ItemClickListener {

    private static final String CHECK_ITEM = "checkitem";
    private static final String DMW_MICRO_PARAM = "dmw_micro_param";
    /**
     * Callback action ids given to openNewPage and matched in closedCallBack; they must differ so
     * a returned value goes to the header "micro" field or to the row "repairmicro" field, not
     * both.
     */
    private static final String CONFIG_CLOSE_CALLBACK = "configCloseCallBack";
    private static final String REPAIR_CONFIG_CLOSE_CALLBACK = "repairConfigCloseCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive the checkitem toolbar event.
        this.addItemClickListeners(CHECK_ITEM);
        // These three keys are the ones click branches on.
        this.addClickListeners("micro","repairmicro","defaultrepairmethod");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 界面初始化，设置行锁
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Re-derives every row's locks from its stored values, so a reopened record matches what
        // supportRepairChanged and repairMethodChanged produce during editing.
        for(int i = 0;i<entryEntity.size();i++){
            DynamicObject entry=entryEntity.get(i);
            // 当前行是否支持自动修复->锁系统路径
            if(entry.getBoolean("issupportrepair")) {
                this.getView().setEnable(false, i, "repairpage");
                this.getView().setEnable(true, i, "repairmethod");
                Object method = this.getModel().getValue("repairmethod",i);
                // "B" unlocks repairplugin and "A" unlocks repairmicro; any other method value
                // leaves both with their current enablement.
                if("B".equals(method)){
                    this.getView().setEnable(true, i, "repairplugin");
                    this.getView().setEnable(false, i, "repairmicro");
                }else if("A".equals(method)){
                    this.getView().setEnable(false, i, "repairplugin");
                    this.getView().setEnable(true, i, "repairmicro");
                }
            }else{
                // A row without repair support can only use repairpage.
                this.getView().setEnable(false, i, "repairmethod", "repairplugin", "repairmicro");
                this.getView().setEnable(true, i, "repairpage");
            }
        }

        // 获取控件微代码控件，设置必录
        TextEdit micro = this.getControl("micro");
        // The header micro-code and plugin fields are marked required on every bind.
        micro.setMustInput(true);

        // 获取插件控件，设置必录
        TextEdit plugin = this.getControl("plugin");
        plugin.setMustInput(true);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is inspected.
        RowDataEntity rowDataEntity = rowDataEntities[0];
        int rowIndex = rowDataEntity.getRowIndex();
        Boolean supportRepair = (Boolean)this.getModel().getValue("issupportrepair", rowIndex);
        // A new row that does not support repair starts with its three repair fields locked, as in
        // afterBindData.
        if (!supportRepair) {
            this.getView().setEnable(false, rowIndex, "repairmethod", "repairplugin", "repairmicro");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();

        if (CHECK_ITEM.equals(operationKey)) {
        	Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        	// A null or zero key means the record was never saved, and the dialog needs a
        	// persisted id to load it.
        	if (pkValue == null || pkValue == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("页面数据还未保存，请先点击保存，再执行检查项验证。", "CheckItemEASEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                return;
			}
        	
        	// Stops the test from running on data that differs from what is stored.
        	if (this.getView().getModel().getDataChanged()) {
        		this.getView().showErrorNotification(ResManager.loadKDString("页面数据已修改，请先点击保存，再执行检查项验证。", "CheckItemEASEditPlugin_0", "imsc-dmw-platform", new Object[0]));
                return;
			}
        		
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dmw_check_test_dlg");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives the record key under "dmw_checkitem_eas" and the row data under
            // "checkitem_param".
            showParameter.setCustomParam("dmw_checkitem_eas", this.getModel().getDataEntity().getPkValue());
            List<Map<String, Object>> list = new ArrayList<>(16);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Each row becomes one map of seven keys (row id plus six fields), and the list is
            // serialized with fastjson as a JSON array string.
            for (DynamicObject entry : entryEntity) {
                Map<String,Object> map=new HashMap<>(16);
                map.put("entryid", entry.getPkValue());
                map.put("isdefaultrepair",entry.get("isdefaultrepair"));
                map.put("checkrepairtype",entry.get("checkrepairtype"));
                map.put("repairillust",entry.get("repairillust"));
                map.put("issupportrepair", entry.get("issupportrepair"));
                map.put("repairpage", entry.get("repairpage"));
                map.put("community", entry.get("community"));
                list.add(map);
            }
            showParameter.setCustomParam("checkitem_param", JSONObject.toJSONString(list));

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("micro".equals(key)) {
            //打开微代码设置页面
            openNewPage(CONFIG_CLOSE_CALLBACK, (String) this.getModel().getValue("micro"));
        } else if ("repairmicro".equals(key)) {
        	// The row-level field uses the grid's current row; closedCallBack reads the current
        	// row again when the page returns.
        	int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().getValue("repairmicro", rowIndex);
			openNewPage(REPAIR_CONFIG_CLOSE_CALLBACK, (String) this.getModel().getValue("repairmicro", rowIndex));
        } else if ("defaultrepairmethod".equals(key)) {
            // 获取当前行行号
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // 获取当前修复方式行
            this.getModel().getValue("repairmicro", rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        // Dispatches by changed field name; other fields only get the base class handling.
        if ("isdefaultrepair".equals(name)) {
            defaultRepairChanged();
        } else if ("repairmethod".equals(name)) {
            repairMethodChanged();
        } else if ("issupportrepair".equals(name)) {
            supportRepairChanged();
        } else if ("migrationobject".equals(name)) {
            migrateObjChanged();
        }
    }

    /**
     * Copies the chosen migration object's group key into migrationmodule; clearing the object
     * clears the module, while an object with no group leaves the module unchanged.
     */
    private void migrateObjChanged(){
        DynamicObject migrate = (DynamicObject) this.getModel().getValue("migrationobject");
        if(migrate==null){
            this.getModel().setValue("migrationmodule",null);
        }else{
            DynamicObject group = migrate.getDynamicObject("group");
            if(group!=null){
                this.getModel().setValue("migrationmodule",group.getPkValue());
            }
        }
    }

    private void supportRepairChanged() {
        // The current row is taken to be the row whose checkbox changed.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object value = this.getModel().getValue("issupportrepair", rowIndex);

        // Turning support on clears and locks repairpage and opens repairmethod; repairplugin and
        // repairmicro stay as they are until repairMethodChanged runs for a chosen method.
        if ((Boolean) value) {
            this.getModel().setValue("repairpage", null, rowIndex);
            this.getView().setEnable(false, rowIndex, "repairpage");
            this.getView().setEnable(true, rowIndex, "repairmethod");
        } 
        else {
            // 置空3个字段,并锁定
            this.getModel().setValue("repairmethod", null, rowIndex);
            this.getModel().setValue("repairmicro", null, rowIndex);
            this.getModel().setValue("repairplugin", null, rowIndex);
            this.getView().setEnable(false, rowIndex, "repairmethod");
            this.getView().setEnable(false, rowIndex, "repairplugin");
            this.getView().setEnable(false, rowIndex, "repairmicro");
            this.getView().setEnable(true, rowIndex, "repairpage");
        }
    }

    private void repairMethodChanged() {
        // 切换修复方式
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String value = (String) this.getModel().getValue("repairmethod", rowIndex);
        // "A" clears repairplugin and opens repairmicro; "B" clears repairmicro and opens
        // repairplugin; an empty or other value locks both.
        if ("A".equals(value)) {
        	// 置空，并锁定
        	this.getModel().setValue("repairplugin", null, rowIndex);
            this.getView().setEnable(false, rowIndex, "repairplugin");
            this.getView().setEnable(true, rowIndex, "repairmicro");
        } 
        else if ("B".equals(value)) {
            // 置空，并锁定
        	this.getModel().setValue("repairmicro", null, rowIndex);
            this.getView().setEnable(true, rowIndex, "repairplugin");
            this.getView().setEnable(false, rowIndex, "repairmicro");
        } 
        else {
            this.getView().setEnable(false, rowIndex, "repairplugin");
            this.getView().setEnable(false, rowIndex, "repairmicro");
        }
    }

    /**
     * 默认修复方案变更逻辑
     */
    private void defaultRepairChanged() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Boolean value = (Boolean) this.getModel().getValue("isdefaultrepair", rowIndex);
        // 默认修复方案标识，若当前行为true，则需要将其余行的该字段反选
        if (value) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Example: with three rows and row 1 checked, rows 0 and 2 are set to false;
            // unchecking a row changes no other row, so zero defaults is possible.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != rowIndex) {
                    this.getModel().setValue("isdefaultrepair", false, i);
                }
            }
        }
    }

    /**
     * Shared by both micro-code fields: callBackParam becomes the close action id, and microParam
     * hands the field's current value, possibly null, to the page.
     */
    private void openNewPage(String callBackParam, String microParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DMW_MICRO_PARAM);
        parameter.setCustomParam("microParam", microParam);
        parameter.setCloseCallBack(new CloseCallBack(this, callBackParam));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter); // 显示配置页面
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String closeActionId = closedCallBackEvent.getActionId();
        if (CONFIG_CLOSE_CALLBACK.equals(closeActionId)) {
        	Object returnData = closedCallBackEvent.getReturnData();
            // A null return leaves the field untouched.
            if (returnData != null) {
                this.getModel().setValue("micro", returnData);
            }
        } 
        else if (REPAIR_CONFIG_CLOSE_CALLBACK.equals(closeActionId)) {
        	Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
            	int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("repairmicro", returnData, rowIndex);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
