/*
 * Builds a prompt form listing migration objects and their integration type and scheme, and offers
 * buttons around that list. When the form is created it fills the "migobjentryentity" grid from a
 * custom parameter passed by the opener, then loads the referenced migration objects so that their
 * number, name and package fields can be read. Button clicks close the view, open a URL read from
 * a form field, open a modal list of integration schemes or service flows, or export the grid to
 * Excel. Closing always hands an empty map back to the parent view.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.ExcelExportHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 集成资源未部署提示界面
 */
public class ResImportManualEditPlugin extends ImbdDymicTplEditPlugin {

    /**
     * OK and cancel share one branch in click(); both only close the view.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Clicking this control opens the URL stored in the OPWEBSITE field.
     */
    private static final String OPERATE_INSTRUCTION = "operateinstruction";

    private static final String BTN_IMPORT_PLAN = "btnimportplan";
    private static final String BTN_IMPORT_SERVICE = "btnimportservice";

    /**
     * 操作指导链接
     */
    private static final String OPWEBSITE = "opwebsite";

    /**
     * 下载列表按钮
     */
    private static final String BTN_DOWNLOAD_LIST = "btndownloadlist";

    /**
     * 视图注册监听器
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key must be registered here, or click() never receives events for that control.
        addClickListeners(BTN_OK, BTN_CANCEL, OPERATE_INSTRUCTION, BTN_IMPORT_PLAN, BTN_IMPORT_SERVICE, BTN_DOWNLOAD_LIST);
    }

    /**
     * 视图初始化监听器
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The opener must pass this parameter, because the loop below dereferences it directly;
        // only the map values are read, each a map with migrateobject, integrattype, schemename
        // and schemeid.
        Map<Object, Map<String, Object>> migObjEntryEntityMap = (Map)formShowParameter.getCustomParam("migobjentryentity");

        DynamicObjectCollection migObjEntryEntity = this.getModel().getEntryEntity("migobjentryentity");

        for (Map.Entry<Object, Map<String, Object>> entry : migObjEntryEntityMap.entrySet()) {

            // One grid row is appended per map entry, in the map's iteration order.
            DynamicObject migObjEntry = migObjEntryEntity.addNew();
            Map<String, Object> map = entry.getValue();
            // Only the migration object's primary key is stored here; the reference object is
            // filled by the loadRefence call after the loop.
            migObjEntry.set("migrateobject_id", map.get("migrateobject"));
            migObjEntry.set("integrattype", map.get("integrattype"));
            migObjEntry.set("schemename", map.get("schemename"));
            migObjEntry.set("schemeid", map.get("schemeid"));

        }

        // Loads the referenced objects for all rows in one call, so that downloadEntry can read
        // number, name, solutionpackagenum and solutionpackage from migrateobject.
        BusinessDataServiceHelper.loadRefence(migObjEntryEntity.toArray(), migObjEntryEntity.getDynamicObjectType());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> map = new HashMap<String, Object>(2);
        // The map is empty whichever button closed the form, so the parent cannot tell OK from
        // cancel by the returned data.
        this.getView().returnDataToParent(map);
    }

    /**
     * 点击事件监听器
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // Keys not matched below are ignored.
        switch (key) {
            //确定、取消
            case BTN_OK:
            case BTN_CANCEL:
                getView().close();
                break;

            //操作指导
            case OPERATE_INSTRUCTION:
                openCommunityUrl();
                break;

            //集成服务
            case BTN_IMPORT_SERVICE:
                importServiceClick();
                break;

            //集成方案
            case BTN_IMPORT_PLAN:
                importPlanClick();
                break;
            //下载列表
            case BTN_DOWNLOAD_LIST:
                downloadEntry();
                break;
        }
    }

    /**
     * 导入方案
     */
    private void importPlanClick() {
        // Differs from importServiceClick only in the bill form id; both open the standard
        // bos_list page modally.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_data_copy_trigger");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * 导入服务
     */
    private void importServiceClick() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_service_flow");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }


    /**
     * 打开操作指导网址
     */
    private void openCommunityUrl() {
        // The field value is cast to String, so it must hold text or be null.
        Object url = this.getModel().getValue(OPWEBSITE);
        this.getView().openUrl((String)url);
    }

    /**
     * 下载列表内容
     */
    private void downloadEntry() {
        //获取表单分录
        DynamicObjectCollection migObjEntries = this.getModel().getEntryEntity("migobjentryentity");
        // Rows are keyed by their grid index as a string: a grid with two rows gives keys "0" and
        // "1".
        Map<String, List<Object>> dataMap = new HashMap<>(8);
        List<String> headData = new ArrayList<>(8);
        // The six headers fix the column order; each row below adds its cells in the same order.
        headData.add(ResManager.loadKDString("迁移对象编码", "ResImportManualEditPlugin_0", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("迁移对象名称", "ResImportManualEditPlugin_1", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("集成类型", "ResImportManualEditPlugin_2", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("启动方案/服务流程", "ResImportManualEditPlugin_3", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("所属资源方案包编码", "ResImportManualEditPlugin_4", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("所属资源方案包", "ResImportManualEditPlugin_5", "imsc-dmw-platform", new Object[0]));
        for (int i = 0; i < migObjEntries.size(); i++) {
            List<Object> rowData = new ArrayList<>(8);
            DynamicObject entry = migObjEntries.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            rowData.add(migObj.get("number"));
            rowData.add(migObj.getString("name"));
            rowData.add(entry.get("integrattype"));
            rowData.add(entry.get("schemename"));
            // The package columns come from the migration object, not the grid row, and rely on
            // the reference loaded in afterCreateNewData.
            rowData.add(migObj.get("solutionpackagenum"));
            rowData.add(migObj.get("solutionpackage"));
            dataMap.put(String.valueOf(i), rowData);
        }
        String name = ResManager.loadKDString("集成资源未部署", "ResImportManualEditPlugin_6", "imsc-dmw-platform", new Object[0]);
        // The localized title names the exported workbook; the helper receives the view to deliver
        // the file.
        ExcelExportHelper.exportMapToExcel(name, headData, dataMap, this.getView());
    }



}
