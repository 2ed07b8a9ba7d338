/*
 * Dialog that fills its entry grid with every solution package, makes current the one whose id was
 * passed in, and on OK returns the selected row's name, number and id to the caller before
 * closing.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.consts.DmwCloudSolutionConst;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * @Description 方案包选择页面插件：列出集成云的方案包，确定后把选中行的名称、编码和ID返回给迁移对象
 */
public class DmwCloudSolutionEditPlugin extends AbstractImbdDymicPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(DmwCloudSolutionConst.BTN_OK);
    }

    /**
     * 列出方案包，并定位到迁移对象当前的方案包
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An empty filter array loads all packages with the listed fields.
        DynamicObject[] solutions = BusinessDataServiceHelper.load("isc_solution_center",
                "id,number,name,groupname,version,keywords,modifytime", new QFilter[0]);
        Object schemeId = this.getView().getFormShowParameter().getCustomParam(DmwCloudSolutionConst.SCHEME_ID);
        // Rows are created up front so entry row i holds package i.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, solutions.length);
        for (int i = 0; i < solutions.length; i++) {
            DynamicObject solution = solutions[i];
            // The SCHEME_ID key is both the incoming parameter name and the entry's id field.
            this.getModel().setValue(DmwCloudSolutionConst.SCHEME_ID, solution.getPkValue(), i);
            for (String key : new String[]{DmwCloudSolutionConst.NUMBER, DmwCloudSolutionConst.NAME, DmwCloudSolutionConst.GROUP_NAME,
                    DmwCloudSolutionConst.VERSION, DmwCloudSolutionConst.KEY_WORDS, DmwCloudSolutionConst.MODIFY_TIME}) {
                this.getModel().setValue(key, solution.get(key), i);
            }
            // Both sides are compared as strings so a Long primary key still matches a parameter
            // passed as text, e.g. 123 and "123".
            if (String.valueOf(solution.getPkValue()).equals(String.valueOf(schemeId))) {
                this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!DmwCloudSolutionConst.BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // A negative index means no row is current; the dialog stays open.
        if (row < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案包。", "DmwCloudSolutionEditPlugin_0", "imsc-dmw-platform"));
            return;
        }
        DynamicObject solution = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        // The map carries only name, number and id; the id is read back from the entry field set
        // when the rows were filled.
        Map<String, Object> data = new HashMap<>(4);
        data.put(DmwCloudSolutionConst.NAME, solution.get(DmwCloudSolutionConst.NAME));
        data.put(DmwCloudSolutionConst.NUMBER, solution.get(DmwCloudSolutionConst.NUMBER));
        data.put(DmwCloudSolutionConst.SCHEME_ID, solution.get(DmwCloudSolutionConst.SCHEME_ID));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
