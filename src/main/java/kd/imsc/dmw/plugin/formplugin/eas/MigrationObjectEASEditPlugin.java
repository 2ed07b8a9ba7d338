/*
 * Edits one EAS migration object and keeps its related fields consistent. Field changes reset
 * defaults when a support flag is checked, clear the chosen scheme when an integration type
 * changes, and number the record from its group. Clicks on the scheme, EAS object and solution
 * package fields open F7 or modal pages with the current value preselected. Each page closes back
 * into closedCallBack under its own action id, which writes the chosen names and ids back into the
 * model. The dependency F7 is filtered by the object's own support flags.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * @description: 迁移对象基础资料编辑插件
 */
public class MigrationObjectEASEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MigrationObjectEASEditPlugin.class);
    /**
     * Action ids given to the pages opened from this form; closedCallBack dispatches on them.
     */
    private static final String INIT_SCHEME_CALLBACK = "initSchemeCallBack";
    private static final String ALL_SCHEME_CALLBACK = "allSchemeCallBack";
    private static final String EAS_OBJ_CALLBACK = "easObjCallBack";
    private static final String DMW_CLOUD_SOL_CALLBACK = "dmwCloudSolCallBack";


    /**
     * 新建数据后初始化排序号
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New records start with the next sort number for their group, or 1 without a group.
        initSortNum();
    }

    /**
     * 注册监听
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click switch below handles initschemename, allschemename, easobjectname and
        // solutionpackage.
        this.addClickListeners("initschemename", "allschemename", "easobjectname", "initintegrattype", "allintegrattype", "solutionpackage");
        // Routes the easobjectrelys F7 to beforeF7Select.
        FormUtil.addF7Listener(this, "easobjectrelys");
    }

    /**
     * 选择前事件 （比如依赖对象，只能查询支持初始化和支持再全量同步的对象）
     *
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("easobjectrelys".equals(key)) {
            objectRelyF7Deal(showParameter);
        }
    }

    /**
     * The dependency list always shows enabled, audited objects; each support flag checked here
     * adds a filter that the dependency must support the same, e.g. both checked requires both.
     */
    private void objectRelyF7Deal(ListShowParameter showParameter) {
        Boolean isInit = (Boolean) getModel().getValue("issupportinit");
        Boolean isAll = (Boolean) getModel().getValue("issupportall");
        QFilter qFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter());
        // The flag values are unboxed, so each must hold a Boolean here.
        if (isInit) {
            qFilter.and("issupportinit", "=", Boolean.TRUE);
        }
        if (isAll) {
            qFilter.and("issupportall", "=", Boolean.TRUE);
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }


    /**
     * 点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "initschemename":
                initSchemeClick();
                break;
            case "allschemename":
                allSchemeClick();
                break;
            case "easobjectname":
                easObjClick();
                break;
            case "solutionpackage":
                solutionPackageClick();
                break;
            default:
                break;
        }
    }

    /**
     * 方案包点击事件
     */
    private void solutionPackageClick() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_cloud_solution");
        // Passes the current solution package id to the page as schemeid.
        parameter.setCustomParam("schemeid", getModel().getValue("solutionpackageid"));
        parameter.setCloseCallBack(new CloseCallBack(this, DMW_CLOUD_SOL_CALLBACK));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * EAS对象点击事件
     */
    private void easObjClick() {
        String objIds = (String) getModel().getValue("easobjectid");
        // easobjectid stores ids joined with ';', as easObjCallBack writes them, e.g. "11;12"
        // becomes ["11", "12"] for preselection.
        Object[] split = objIds.split(";");
        List<Object> ids = Arrays.asList(split);
        FormUtil.openF7Page(this, "isc_metadata_schema", "bos_templatetreelistf7", EAS_OBJ_CALLBACK, ids, true);
    }

    /**
     * 全量迁移点击事件
     */
    private void allSchemeClick() {
        String allType = (String) getModel().getValue("allintegrattype");
        // isc_metadata_schema uses the tree list F7; any other integration type uses the plain
        // list F7.
        String formId = "isc_metadata_schema".equals(allType) ? "bos_templatetreelistf7" : "bos_listf7";
        // The current all-scheme id is passed as the only preselected value.
        FormUtil.openF7Page(this, allType, formId, ALL_SCHEME_CALLBACK, Collections.singletonList(getModel().getValue("allschemeid")), false);
    }

    /**
     * 初始化迁移按钮点击
     */
    private void initSchemeClick() {
        String initType = (String) getModel().getValue("initintegrattype");
        // Same choice of F7 form as allSchemeClick, driven by the init integration type.
        String formId = "isc_metadata_schema".equals(initType) ? "bos_templatetreelistf7" : "bos_listf7";
        FormUtil.openF7Page(this, initType, formId, INIT_SCHEME_CALLBACK, Collections.singletonList(getModel().getValue("initschemeid")), false);
    }

    /**
     * 属性变化事件
     *
     * @param e PropertyChangedArgs e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change set entry is read for the new value.
        Object newVal = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "group":
                initSortNum();
                break;
            case "issupportinit":
                supportInitChanged();
                break;
            case "issupportall":
                supportAllChanged();
                break;
            case "initschemeid":
                initSchemeChanged(newVal);
                break;
            case "initintegrattype":
            // Both integration type fields share one handler, which uses the property name to pick
            // the scheme fields to clear.
            case "allintegrattype":
                typeChanged(propertyName);
                break;
            default:
                break;
        }
    }

    /**
     * 问题：“初始化迁移方案”切换时，清除“初始化迁移方案”字段值<br/>
     * “完整迁移方案”切换时，清除“完整迁移方案”字段值<br/>
     *
     * @param key String
     */
    private void typeChanged(String key) {
        // A scheme id only makes sense for the entity type it was chosen from, so changing the
        // type clears both name and id.
        if ("initintegrattype".equals(key)) {
            getModel().setValue("initschemename", null);
            getModel().setValue("initschemeid", null);
        } else {
            getModel().setValue("allschemename", null);
            getModel().setValue("allschemeid", null);
        }
    }

    /**
     * 初始化迁移方案变更，当前无处理
     *
     * @param newVal Object
     */
    private void initSchemeChanged(Object newVal) {
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String closeActionId = event.getActionId();
        switch (closeActionId) {
            case INIT_SCHEME_CALLBACK:
                initSchemeCallBack(event);
                break;
            case ALL_SCHEME_CALLBACK:
                allSchemeCallBack(event);
                break;
            case EAS_OBJ_CALLBACK:
                easObjCallBack(event);
                break;
            case DMW_CLOUD_SOL_CALLBACK:
                cloudSolCallBack(event);
                break;
            default:
                break;
        }
    }

    /**
     * 方案包回调
     *
     * @param event event
     */
    private void cloudSolCallBack(ClosedCallBackEvent event) {
        // The solution package page returns a map with name, number and schemeid; a null result,
        // as when the page closes without data, leaves the fields as they are.
        Map<String, Object> row = (Map<String, Object>) event.getReturnData();
        if (row != null) {
            getModel().setValue("solutionpackage", row.get("name"));
            getModel().setValue("solutionpackagenum", row.get("number"));
            getModel().setValue("solutionpackageid", row.get("schemeid"));
        }
    }

    /**
     * EAS对象回调
     *
     * @param event ClosedCallBackEvent event
     */
    private void easObjCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // An empty selection leaves the current EAS objects as they are.
        if (!CollectionUtils.isEmpty(rows)) {
            StringBuilder names = new StringBuilder();
            StringBuilder ids = new StringBuilder();
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                Object id = row.getPrimaryKeyValue();

                // Each name and id is followed by ';', e.g. ids 11 and 12 give "11;12;" before
                // StringUtil.strDeleteLast is applied.
                names.append(name).append(';');
                ids.append(id).append(';');
            }
            String nameResults = StringUtil.strDeleteLast(names.toString());
            String idResults = StringUtil.strDeleteLast(ids.toString());
            getModel().setValue("easobjectname", nameResults);
            // Stored in the ';'-joined form that easObjClick splits to preselect on the next open.
            getModel().setValue("easobjectid", idResults);
        }
    }

    /**
     * 全量回调
     *
     * @param event event
     */
    private void allSchemeCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            // Only the first selected row is used as the scheme.
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // The row's entity is read from the current integration type, then only its name is
            // loaded from cache for display.
            String entity = (String) getModel().getValue("allintegrattype");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, entity, "name");
            getModel().setValue("allschemename", scheme.getString("name"));
            getModel().setValue("allschemeid", primaryKeyValue);
        }
    }

    /**
     * 初始化回调
     *
     * @param event event
     */
    private void initSchemeCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // Loads the chosen scheme's name from the entity named by the current init integration
            // type.
            String entity = (String) getModel().getValue("initintegrattype");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, entity, "name");
            getModel().setValue("initschemename", scheme.getString("name"));
            getModel().setValue("initschemeid", primaryKeyValue);
        }
    }

    /**
     * 支持全量改变事件<br/>
     * 勾选支持全量时，重置全量相关字段的默认值，并清空全量迁移方案。<br/>
     */
    private void supportAllChanged() {
        // Only checking the flag resets values; unchecking leaves the full-migration fields as
        // they are.
        if ((Boolean) getModel().getValue("issupportall")) {
            // 当支持全量的时候，设置全量的默认值
            getModel().setValue("fisallmust", Boolean.FALSE);
            // 集成类型默认为“数据复制”
            getModel().setValue("allintegrattype", "isc_data_copy_trigger");
            getModel().setValue("allschemename", null);
            getModel().setValue("allschemeid", null);
        }
    }

    /**
     * 支持初始化变更事件<br/>
     * 勾选支持初始化时，重置初始化相关字段的默认值，并清空初始化迁移方案。<br/>
     */
    private void supportInitChanged() {
        // Same reset as supportAllChanged, applied to the init-migration fields.
        if ((Boolean) getModel().getValue("issupportinit")) {
            // 当支持初始化的时候，设置初始化的默认值
            getModel().setValue("isinitmust", Boolean.FALSE);
            getModel().setValue("initintegrattype", "isc_data_copy_trigger");
            getModel().setValue("initschemename", null);
            getModel().setValue("initschemeid", null);
        }
    }

    /**
     * 分组变化，初始化排序号
     *
     * @description 规则：获取当前分组下面的最大排序号+1
     */
    private void initSortNum() {
        // 获取当前分组信息, 为空，1
        DynamicObject group = (DynamicObject) this.getModel().getValue("group");
        // With no group there is no sequence to continue, so numbering starts at 1.
        if (group == null) {
            this.getModel().setValue("sortnum", 1);
            return;
        }
        // 获取当前的最大排序号，为空，1
        QFilter filter = new QFilter("group", "=", group.getPkValue());
        // Sorting by sortnum descending and taking one row gives the group's current maximum.
        DynamicObjectCollection query = QueryServiceHelper.query("dmw_migration_object_eas", "sortnum", filter.toArray(), "sortnum desc", 1);
        // A group with no migration objects yet also starts at 1.
        if (CollectionUtils.isEmpty(query)) {
            this.getModel().setValue("sortnum", 1);
            return;
        }
        // The next number is the maximum plus one, e.g. a top value of 7 gives 8.
        this.getModel().setValue("sortnum", query.get(0).getInt("sortnum") + 1);
    }
}
