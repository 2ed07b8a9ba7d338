/*
 * Drives a multi-tab migration wizard form: the user picks a migration model and an integration
 * link, chooses a scheme and its scope, runs checks with repair actions, and then executes the
 * migration. Platform events (bind, click, property change, F7, tab select, progress, cell click
 * and dialog callbacks) arrive here and are routed either to private steps or to check and migrate
 * helpers built lazily on the view. Shared state lives in the page cache: the saved project id,
 * the project status, a field value awaiting confirmation, serialized trees and the repair row.
 * Dynamic grid columns come from enabled module rows, and four hooks must build them from the same
 * list. Editing key fields after checks or migration is gated by the status and by a confirm
 * dialog whose answer either resets or restores the data.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.helper.CheckItemHelper;
import kd.imsc.dmw.helper.MigrateTreeEntryHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.UserguideEASCheckHelper;
import kd.imsc.dmw.helper.UserguideEASLTreeRTableHelper;
import kd.imsc.dmw.helper.UserguideEASMigrateHelper;
import kd.imsc.dmw.helper.UserguideEASProjectHelper;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.EntryDynamicFieldUtil;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @description: dmweas迁移向导
 **/
public class UserguideEASEditPlugin extends ImbdDymicTplEditPlugin implements BeforeF7SelectListener, TabSelectListener, ProgresssListener, TreeNodeClickListener, RowClickEventListener, CellClickListener {

    /**
     * Callback ids for confirm dialogs. confirmCallBack switches on these values, so each one must
     * match the id given to the ConfirmCallBackListener that opened its dialog.
     */
    private static final String PROJECT_SAVE_CALLBACK = "projectSaveCallback";
    private static final String MODEL_UPDATE_CALLBACK = "modelUpdateCallback";
    private static final String DATA_UPDATE_CALLBACK = "dataUpdateCallback";
    /**
     * Page cache keys for a field edit that is waiting for confirmation. setOldValue stores the
     * field name under the old-key entry and its previous value, flattened to a string, under the
     * old-value entry. The model and data callbacks read both back to restore the field when the
     * user declines.
     */
    private static final String MIGRATION_MODEL_OLD_KEY = "migrationmodeloldkey";
    private static final String MIGRATION_MODEL_CHANGE_KEY = "migrationmodelchangekey";
    private static final String MIGRATION_MODEL_OLD_VALUE = "migrationmodelyoldvalue";
    private static final String INTERRUPT_MIGRATE_CONFIRM = "interrupt_migrate_confirm";
    private static final String CHECK_TO_BACKGROUND_CONFIRM = "checkToBackgroundConfirm";
    private static final String MIGRATE_TO_BACKGROUND_CONFIRM = "migrateToBackgroundConfirm";
    private static final String ONE_CLICK_REPAIR_CONFIRM = "oneClickRepairConfirm";
    /**
     * Keys of the scope tree and the execution tree. Each key also names the page cache entry
     * holding that tree's serialized TreeNode root, which setTreeNodeClickEvent parses to find the
     * clicked node.
     */
    private static final String TREE_VIEWAP = "treeviewap";
    private static final String TREE_VIEWAP_EXEC = "treeviewap_exec";
    /**
     * Status codes compared against the cloud application's billstatus (getCloudApp,
     * openImportInterface) and against the integration link's state (migrateBaseMsgNextCheck).
     */
    private static final String KEY_STATUS_S = "S";
    private static final String KEY_STATUS_F = "F";
    private static final Log logger = LogFactory.getLog(UserguideEASEditPlugin.class);
    /**
     * Both fields start null and are built on first use by the getters at the end of the class,
     * then reused for the life of this plugin instance. Always reach them through those getters.
     */
    private UserguideEASCheckHelper userguideEASCheckHelper;
    private UserguideEASMigrateHelper userguideEASMigrateHelper;

    @Override
    public void initialize() {
        // Adds the dynamic column controls to the entryentity grid at runtime.
        // loadCustomControlMetas, getEntityType and onGetControl do the same for the client
        // metadata, the data model and the field editors. All four call getDynaColDataList, so
        // they agree only while the module query returns the same rows.
        super.initialize();
        this.dynaFieldDeal();
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        //构造查询结果字段动态分录，并渲染到前端
        EntryAp entryAp = EntryDynamicFieldUtil.createDynamicEntryAp(getDynaColDataList());

        // Only the columns of the generated entry are sent, attached to the existing entryentity
        // control id, so the client grid gains the dynamic columns without the entry itself being
        // replaced.
        Map<String, Object> mapEntry = new HashMap(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        e.getItems().add(mapEntry);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both trees share the treeNodeClick handler, which tells them apart by control key.
        TreeView treeView = getView().getControl(TREE_VIEWAP);
        TreeView treeViewExec = getView().getControl(TREE_VIEWAP_EXEC);
        treeView.addTreeNodeClickListener(this);
        treeViewExec.addTreeNodeClickListener(this);

        // 添加F7的监听器
        FormUtil.addF7Listener(this, new String[]{"migratescheme", "easorgrangef7"});

        // 添加按钮监听器
        this.addClickListeners(new String[]{"reinitializecard", "historymigrationcard", "dblinktest", "linkconf", "btnnext",
                "migrateschememag", "saveproject", "startcheck", "retrycheck", "interruptcheck", "checkbackground", "startmigrate",
                "interruptmigrate", "migratebackground", "btnprev", "retrymigrate","checkdetail"});

        // On the check grid, cell clicks open repair help, community links, repair actions and
        // logs; on the execution grid they open the migrated object's list. See cellClick for the
        // dispatch.
        EntryGrid checkEntryGrid = getView().getControl("checktreeentryentity");
        checkEntryGrid.addCellClickListener(this);

        EntryGrid execEntryGrid = getView().getControl("migtreeentryentity");
        execEntryGrid.addCellClickListener(this);

        // 初始化选中页签的事件
        Tab tab = getView().getControl("guidecontent");
        // Switching tabs resets the action buttons and restarts progress polling for the visible
        // tab; see tabSelected.
        tab.addTabSelectListener(this);

        // 初始化进度条的事件
        ProgressBar checkProgressBar = this.getControl("check_progressbarap");
        // Every registered bar reports to onProgress, which dispatches on the bar key. The check
        // and exec bars follow running tasks, while the _show bars refresh displayed percentages
        // and are started and stopped in tabSelected.
        checkProgressBar.addProgressListener(this);

        ProgressBar execProgressBar = this.getControl("exec_progressbarap");
        execProgressBar.addProgressListener(this);

        ProgressBar checkProgressShow = this.getControl("check_progressbar_show");
        checkProgressShow.addProgressListener(this);

        ProgressBar execProgressShow = this.getControl("exec_progressbar_show");
        execProgressShow.addProgressListener(this);

        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    /**
     * description: 获取实体类型构建表单（实体模型）
     *
     * @param e 拿到原始主实体模型
     * @return void
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned, the dynamic properties are registered on the clone,
        // and the clone is handed back, so the original object is not modified. A clone failure is
        // wrapped into a KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");

        EntryDynamicFieldUtil.registDynamicProps(entryType, getDynaColDataList());
        e.setNewEntityType(newMainType);
    }

    /**
     * description: 处理控件（注册控件）
     *
     * @param e 拿到控件
     * @return void
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // One field editor is built per dynamic column, so the controls added in initialize get
        // matching editors bound to entryentity.
        List<Map<String, Object>> fieldList = this.getDynaColDataList();
        {
            for (Map<String, Object> field : fieldList) {
                EntryDynamicFieldUtil.buildFieldEdit("entryentity", field, e, this.getView());
            }
        }
    }

    /**
     * description: 创建新参数
     *
     * @param e 入参
     * @return void
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // projectid and isCopy arrive as custom parameters. With both present a copy is being
        // opened, and values come from the source project. With projectid alone an existing
        // project is being edited, and its values and execution information are loaded. The
        // migration model data below is set up in every case, including a new project with neither
        // parameter.
        Object id = this.getView().getFormShowParameter().getCustomParam("projectid");
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCopy");
        if (id != null && isCopy != null) {
            // 复制项目编辑进入
            UserguideEASProjectHelper.setCopyProjectValue(this.getView());
        } else if (id != null) {
            // 单据编辑进入
            UserguideEASProjectHelper.setProjectValue(this.getView());
            UserguideEASProjectHelper.setExecInformation(this.getView(), this.getModel());
        }
        UserguideEASProjectHelper.setMigrateModelData(this.getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding, so the visibility and enablement set in pageInitDeal are part of
        // the first render.
        this.pageInitDeal();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status comes from the page cache. When it is empty, the check and migrate helpers
        // are not initialized. The two trees below are set up either way, and each returns early
        // when no scheme is selected.
        String status = getProjectStatus();
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCopy");
        if (StringUtils.isNotEmpty(status)) {
            UserguideEASProjectHelper.setProjectStatus(this.getView(), status);
            this.getUserguideEASCheckHelper().checkInit(isCopy);
            this.getUserguideEASMigrateHelper().migrateInit();
        }
        this.initLTreeStyle(TREE_VIEWAP, "splitpanel_mscope");
        this.initLTreeStyle(TREE_VIEWAP_EXEC, "splitpanel_exec");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Wizard navigation is validated here, before the click itself; cancelling evt stops the
        // next or previous click from going ahead.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnnext":
                btnNextBeforeClick(evt);
                break;
            case "btnprev":
                btnPreBeforeClick(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        UserguideEASCheckHelper checkHelper = getUserguideEASCheckHelper();
        UserguideEASMigrateHelper migrateHelper = getUserguideEASMigrateHelper();
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Both cards only set the migration model and move to the basic information tab.
            case "reinitializecard":
            case "historymigrationcard":
                setMigrateModelDeal(key);
                break;
            case "dblinktest":
                this.dbLinkTestClick();
                break;
            case "linkconf":
                this.jumpIscLinkConfClick();
                break;
            case "migrateschememag":
                this.schemeManageClick();
                break;
            case "saveproject":
                this.saveProjectClick();
                break;
            case "startcheck":
                checkHelper.startCheckClick();
                break;
            case "retrycheck":
                checkHelper.retryCheckClick();
                break;
            case "checkbackground":
                checkHelper.checkToBackgroundConfirm(this);
                break;
            case "interruptcheck":
                checkHelper.interruptCheckConfirm(this);
                break;
            case "startmigrate":
                migrateHelper.startMigrateClick();
                break;
            case "retrymigrate":
                migrateHelper.retryMigrateClick();
                break;
            case "migratebackground":
                migrateHelper.migrateToBackgroundConfirm(this);
                break;
            case "interruptmigrate":
                migrateHelper.interruptMigrateConfirm(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each operation first checks the selected row of its grid, then calls checkProjectStatus,
        // which also cancels the operation when the status is G. A failed check shows a tip and
        // cancels args, so the operation does not run.
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        if ("check".equals(opKey)) {
            // Only rows whose checkstatus is C or A may be re-run.
            int selectRow = this.getModel().getEntryCurrentRowIndex("checktreeentryentity");
            String checkStatus = (String) this.getModel().getValue("checkstatus", selectRow);
            if (!"C".equals(checkStatus) && !"A".equals(checkStatus) ) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅允许执行不通过或未开始检查项", "UserguideEASEditPlugin_1", "imsc-dmw-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            checkProjectStatus(args);
        } else if ("ignorecheck".equals(opKey)) {
            int selectRow = this.getModel().getEntryCurrentRowIndex("checktreeentryentity");
            String checkStatus = (String) this.getModel().getValue("checkstatus", selectRow);
            // The row holds only a reference, so the full check item is loaded to read isrequired.
            // Ignoring needs status C together with isrequired false; for example, a C row that is
            // required is rejected.
            DynamicObject checkItemSimple = (DynamicObject) this.getModel().getValue("checkitem", selectRow);
            DynamicObject checkItem = BusinessDataServiceHelper.loadSingle(checkItemSimple.getPkValue(), "dmw_checkitem_eas");
            // 仅不通过且非必须的检查项可标记忽略
            if (!"C".equals(checkStatus) || checkItem.getBoolean("isrequired")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅允许标记不通过且非必须检查通过检查项", "UserguideEASEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            checkProjectStatus(args);
        } else if ("manualexec".equals(opKey)) {
            int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
            String migrateStatus = (String) this.getModel().getValue("migratestatus", selectRow);
            // By default, manual execution accepts only statuses A, D or E. An im_invdbparam
            // record with key dmwmanualexec and value 1 lifts that limit, so any status is
            // accepted. If the lookup throws, the error is only logged and the limit stays in
            // place.
            boolean migCondition = "A".equals(migrateStatus) || "D".equals(migrateStatus) || "E".equals(migrateStatus);
            boolean limitToStatuses = true;
            try {
                QFilter qFilter = new QFilter("key", "=", "dmwmanualexec");
                qFilter.and("value", "=", "1");
                DynamicObject invdbParam = BusinessDataServiceHelper.loadSingle("im_invdbparam", qFilter.toArray());
                if (invdbParam != null) {
                    limitToStatuses = false;
                }
            } catch (Exception e) {
                logger.info("select im_invdbparam error" + e.getMessage());
            }
            if (!migCondition && limitToStatuses) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅允许执行未迁移、迁移失败、部分成功的集成方案/服务流程", "UserguideEASEditPlugin_3", "imsc-dmw-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            checkProjectStatus(args);
        } else if ("markcomplete".equals(opKey)) {
            int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
            String migrateStatus = (String) this.getModel().getValue("migratestatus", selectRow);
            // Marking complete accepts only statuses D or E.
            boolean migCondition = "D".equals(migrateStatus) || "E".equals(migrateStatus);
            if (!migCondition) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("仅允许标记完成迁移失败、部分成功的集成方案/服务流程", "UserguideEASEditPlugin_4", "imsc-dmw-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            checkProjectStatus(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        UserguideEASCheckHelper checkHelper = getUserguideEASCheckHelper();
        UserguideEASMigrateHelper migrateHelper = getUserguideEASMigrateHelper();

        FormOperate op = (FormOperate) afterDoOperationEventArgs.getSource();
        String opKey = op.getOperateKey();
        // Once an operation has gone through, the helper action for its key runs. toisclog has no
        // pre-check in beforeDoOperation and opens the check log directly.
        if ("check".equals(opKey)) {
            checkHelper.singleCheck();
        } else if ("ignorecheck".equals(opKey)) {
            checkHelper.ignoreCheck();
        } else if ("toisclog".equals(opKey)) {
            checkHelper.viewlog();
        } else if ("manualexec".equals(opKey)) {
            migrateHelper.singleMigrate();
        } else if ("markcomplete".equals(opKey)) {
            migrateHelper.markComplete();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set is read, so each handler assumes a single-value change. row is
        // used only for checkrepairtype, which is an entry field of the check grid.
        String name = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "migrationmodel":
                this.migrateModelChanged(name, oldValue);
                break;
            case "begindate":
            case "beginperiodmonth":
            case "beginperiodyear":
                this.dataChangeDeal(name, oldValue);
                break;
            case "migratescheme":
                this.schemeChangeDeal(name, oldValue);
                break;
            case "easorgrangef7":
                this.checkMigrateStatus(name, oldValue);
                break;
            // Changing the link refreshes the test button's enablement and clears the organization
            // range, because the range picker lists organizations for the selected link (see
            // beforeF7Select).
            case "dblink":
                setDbLinkTestEnable();
                this.getModel().setValue("easorgrangef7", null);
                break;
            case "checkrepairtype":
                openRepairPage(row,true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        String progressBarKey = progressBar.getKey();

        UserguideEASCheckHelper checkHelper = this.getUserguideEASCheckHelper();
        UserguideEASMigrateHelper migrateHelper = this.getUserguideEASMigrateHelper();
        // The check task's item ids are looked up from the task id cached under
        // check_taskid_cache. This happens on every progress event, whichever bar fired, but only
        // the check bar passes them on.
        String checkTaskId = this.getView().getPageCache().get("check_taskid_cache");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        Map<String, Object> customData = ScheduleHelper.getTaskCustomData(checkTask);
        List<Long> checkItemIdList = (List<Long>) customData.get("checkitemids");
        // check_progressbarap hands the item ids to the check helper, and exec_progressbarap
        // advances the migration. The _show bars update displayed percentages using the current
        // project status.
        if ("check_progressbarap".equals(progressBarKey)) {
            checkHelper.checkOnProgress(progressEvent, checkItemIdList);
        } else if ("exec_progressbarap".equals(progressBarKey)) {
            migrateHelper.execOnProgress(progressEvent);
        } else if ("check_progressbar_show".equals(progressBarKey)) {
            checkHelper.setCheckProgressPercent(progressEvent, getProjectStatus());
        } else if ("exec_progressbar_show".equals(progressBarKey)) {
            migrateHelper.setExecProgressPercent(progressEvent, getProjectStatus());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("migratescheme".equals(name)) {
            this.migrateSchemeF7(beforeF7SelectEvent);
        } else if ("easorgrangef7".equals(name)) {
            // The organization range picker depends on the link. Without a link, the picker is
            // cancelled with an error. With one, the link id is passed as linkId and a list plugin
            // is added to the picker's list.
            DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
            if (dbLink == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先输入集成连接配置。", "UserguideEASEditPlugin_19", "imsc-dmw-platform", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Object dbLinkId = dbLink.getPkValue();
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("linkId", dbLinkId);
            formShowParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.DmwEasOrgRangeListPlugin");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Every switch first resets the footer: both navigation buttons are shown, and all action
        // buttons and both percentage bars are hidden and stopped. The case below then brings back
        // only what the new tab needs, so a bar on a tab that is no longer shown stops polling.
        this.getView().setVisible(Boolean.TRUE, new String[]{"btnprev", "btnnext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"startcheck",
                "retrycheck", "interruptcheck", "checkbackground", "startmigrate",
                "interruptmigrate", "retrymigrate", "migratebackground", "check_progressbar_show", "exec_progressbar_show"});
        String projectStatus = getProjectStatus();
        ProgressBar checkProgressShow = this.getControl("check_progressbar_show");
        checkProgressShow.stop();
        ProgressBar execProgressShow = this.getControl("exec_progressbar_show");
        execProgressShow.stop();

        switch (tabKey) {
            case "tabpageap":
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnprev"});
                break;
            case "tabpageap1":
                this.migrateBaseInfoTab();
                break;
            case "tabpageap3":
                UserguideEASProjectHelper.setProjectStatus(this.getView(), projectStatus);
                this.getView().setVisible(Boolean.TRUE, new String[]{"check_progressbar_show"});
                checkProgressShow.start();
                // For statuses F, E, H or G, the start and retry check buttons are shown but
                // disabled.
                if ("F".equals(projectStatus) || "E".equals(projectStatus) || "H".equals(projectStatus) || "G".equals(projectStatus)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"startcheck", "retrycheck"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"startcheck", "retrycheck"});
                }
                break;
            case "tabpageap4":
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnnext"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"exec_progressbar_show"});
                UserguideEASProjectHelper.setProjectStatus(this.getView(), projectStatus);
                execProgressShow.start();
                // Start migrate and background migrate are offered only for status D or A.
                if ("D".equals(projectStatus) || "A".equals(projectStatus)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"startmigrate", "migratebackground"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked tree's grid is reloaded for the selected subtree, and then
        // MigrateTreeEntryHelper builds the hierarchical view of that grid. The scope tree pairs
        // with treeentryentity and migrateobject; the exec tree pairs with migtreeentryentity and
        // migrateobjectexec.
        if (((TreeView) evt.getSource()).getKey().equals(TREE_VIEWAP)) {
            this.setTreeNodeClickEvent(TREE_VIEWAP, "treeentryentity", "migrateobject");
            // 迁移范围树形构建
            MigrateTreeEntryHelper.build(getView(), "treeentryentity", "migrateobject");
        } else if (((TreeView) evt.getSource()).getKey().equals(TREE_VIEWAP_EXEC)) {
            this.setTreeNodeClickEvent(TREE_VIEWAP_EXEC, "migtreeentryentity", "migrateobjectexec");
            // 迁移执行树形构建
            MigrateTreeEntryHelper.build(getView(), "migtreeentryentity", "migrateobjectexec");
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Dispatch is by clicked column; row is the grid row index and is used to index the model
        // entry directly.
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        switch (fieldKey) {
            case "repairillust":
                this.openRepairPage(row,false);
                break;
            case "community_show":
                this.openCommunityUrl(row);
                break;
            case "repaircolumn_show":
                this.execRepair(row);
                break;
            case "repairlog_show":
                this.openLogPage(row);
                break;
            case "sourceobjectexec":
                this.openMainEntity(row);
                break;
            default:
                break;
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        UserguideEASCheckHelper checkHelper = getUserguideEASCheckHelper();
        UserguideEASMigrateHelper migrateHelper = getUserguideEASMigrateHelper();
        String checkTaskId;
        String execTaskId;
        switch (callBackId) {
            case PROJECT_SAVE_CALLBACK:
                // On Yes the project is saved. migrateRangeNextCheck cancelled the original next
                // click, so the check tab is activated here instead. The changed flag is cleared
                // so that a later next click does not ask again.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    boolean isSuccess = UserguideEASProjectHelper.saveProject(this.getView());
                    if (isSuccess) {
                        this.getModel().setDataChanged(false);
                        Tab tab = this.getView().getControl("guidecontent");
                        tab.activeTab("tabpageap3");
                    }
                }
                break;
            case MODEL_UPDATE_CALLBACK:
                this.modelUpdateCallBack(messageBoxClosedEvent);
                break;
            case DATA_UPDATE_CALLBACK:
                this.dataUpdateCallBack(messageBoxClosedEvent);
                break;
            case CHECK_TO_BACKGROUND_CONFIRM:
                // Each background confirm passes the task id held in the model: checktaskid for
                // the check run, exectaskid for the migration.
                checkTaskId = (String) getModel().getValue("checktaskid");
                checkHelper.toBackground(messageBoxClosedEvent, checkTaskId);
                break;
            case MIGRATE_TO_BACKGROUND_CONFIRM:
                execTaskId = (String) getModel().getValue("exectaskid");
                checkHelper.toBackground(messageBoxClosedEvent,execTaskId);
                break;
            case "interruptCheckConfirm":
                checkHelper.interruptCheck(messageBoxClosedEvent);
                break;
            case INTERRUPT_MIGRATE_CONFIRM:
                migrateHelper.interruptMigrate(messageBoxClosedEvent);
                break;
            case ONE_CLICK_REPAIR_CONFIRM:
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String eventActionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // A dialog that closes without return data is ignored.
        Map<String, Object> map = (Map<String, Object>) retData;
        if (retData == null) {
            return;
        }
        switch (eventActionId) {
            // The repair flow is chained through dialogs. The description dialog returns the
            // chosen method (repairDescription), the confirm dialog returns the row for the
            // progress dialog (repairConfirm), and the progress dialog returns its job or task
            // (repairProgress).
            case "dmw_repair_description":
                this.repairDescription(map);
                break;
            case "dmw_repair_confirm":
                this.repairConfirm(map);
                break;
            case "dmw_exec_progress":
                this.repairProgress(map);
                break;
            case "dmw_res_import_manual":
            case "dmw_res_import_online":
                // After missing integration schemes have been imported, the scheme mapping is
                // recomputed from the scope entry and the migration model, then written into both
                // the scope and the execution entries.
                String migrateModel = (String) this.getModel().getValue("migrationmodel");
                DynamicObjectCollection schemeEntry = this.getModel().getEntryEntity("treeentryentity");
                Map<Long, Object> iscObjMapping = UserguideEASProjectHelper.getIscObjMapping(schemeEntry, migrateModel);

                updateEntry("treeentryentity", iscObjMapping);
                updateEntry("migtreeentryentity", iscObjMapping);
                break;
            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // In EDIT status, the modify mutex on dmw_project_eas for this project id is released when
        // the page goes away. The id is converted with String.valueOf.
        Object id = this.getView().getFormShowParameter().getCustomParam("projectid");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
            MutexHelper.release("dmw_project_eas", "modify", String.valueOf(id));
        }
    }

    /**
     * description: 树节点点击事件
     */
    private void setTreeNodeClickEvent(String treeViewAp, String treeEntryEntity, String migrateObject) {
        TreeView treeView = this.getView().getControl(treeViewAp);
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        // The tree root is parsed from the JSON stored in the page cache under the tree control
        // key, and the focused node is then looked up in it.
        TreeNode rootNode = JSON.parseObject(getPageCache().get(treeViewAp), TreeNode.class);
        TreeNode clickedNode = this.foundTreeNode(selectNodeId, rootNode);
        // The clicked node and all of its descendants are collected. Example: root 0 has children
        // 1 and 2, and node 3 sits under 1; clicking 1 yields [1, 3].
        List<String> selectNodeIds = new ArrayList(16);
        if (clickedNode != null) {
            this.setChildrenNodeIds(clickedNode, selectNodeIds);
            UserguideEASLTreeRTableHelper treeBuild = new UserguideEASLTreeRTableHelper(this.getView());
            // Without a saved project, the grid is always filled from the chosen scheme's
            // migration objects.
            Long migrateProjectId = treeBuild.getCurrentMigrationProjectId();
            if (migrateProjectId == null) {
                // 无项目编号，则用方案构建集成对象树
                treeBuild.buildTreeEntityFromMigrateObj(selectNodeIds, treeEntryEntity, migrateObject);
            } else {
                // 编辑保存后，修改了关联方案，重新载入关联方案的数据
                Long nowId = (Long) ((DynamicObject) this.getModel().getValue("migratescheme")).get("id");
                // With a saved project, the scheme on the form is compared with the one stored on
                // the project. Only the scope grid is rebuilt from the scheme, and only when the
                // two differ. In every other case, the exec grid included, rows come from the
                // saved project.
                DynamicObject migProject = BusinessDataServiceHelper.loadSingle(migrateProjectId, "dmw_project_eas", "migratescheme");
                Long preID = (Long) migProject.getDynamicObject("migratescheme").get("id");
                boolean modifyMark = !Objects.equals(nowId, preID);
                if (modifyMark && treeEntryEntity.equals("treeentryentity")) {
                    treeBuild.buildTreeEntityFromMigrateObj(selectNodeIds, treeEntryEntity, migrateObject);
                } else {
                    treeBuild.buildTreeEntityFromMigrationProject(treeViewAp, selectNodeIds, treeEntryEntity, migrateObject);
                }
            }
        }
    }

    /**
     * description: 递归查找指定id的树节点
     *
     * @param nodeId 树节点的id
     * @param rootNode 根树节点
     * @return kd.bos.entity.tree.TreeNode
     */
    private TreeNode foundTreeNode(String nodeId, TreeNode rootNode) {
        // Depth-first search in child order. It returns the first node whose id matches, or null
        // when nothing matches or the root is null.
        if (rootNode == null) {
            return null;
        }

        if (rootNode.getId().equals(nodeId)) {
            return rootNode;
        } else {
            if (rootNode.getChildren() == null) {
                return null;
            }

            for (int i = 0; i < rootNode.getChildren().size(); i++) {
                TreeNode tempTreeNode = this.foundTreeNode(nodeId, rootNode.getChildren().get(i));
                if (tempTreeNode != null) {
                    return tempTreeNode;
                }
            }
            return null;
        }
    }

    /**
     * description: 通过遍历树节点，获取当前树节点的所有子节点的id
     *
     * @param rootNode 树节点
     * @param selectNodeIds 传入的集合对象，其存放了获取到的子节点的id
     * @return void
     */
    private void setChildrenNodeIds(TreeNode rootNode, List<String> selectNodeIds) {
        // Pre-order traversal: a node's own id is added before its children's ids, recursively.
        selectNodeIds.add(rootNode.getId());
        if (rootNode.getChildren() != null) {
            for (int i = 0; i < rootNode.getChildren().size(); i++) {
                this.setChildrenNodeIds(rootNode.getChildren().get(i), selectNodeIds);
            }
        }
    }

    /**
     * Opens the repair description dialog for a check row whose checkstatus is C; any other row
     * returns without doing anything. cellClick calls it with isClear false, and propertyChanged
     * on checkrepairtype calls it with isClear true.
     */
    public void openRepairPage(int row,boolean isClear) {
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        DynamicObject checkItem = checkItemList.get(row).getDynamicObject("checkitem");
        String checkStatus = checkItemList.get(row).getString("checkstatus");
        if(!"C".equals(checkStatus)) {
            return;
        }
        String checkRepairType = checkItemList.get(row).getString("checkrepairtype");
        DynamicObjectCollection checkItemEntries = checkItem.getDynamicObjectCollection("entryentity");
        // Collects the repair methods of the check item whose checkrepairtype equals the row's
        // current repair type, keyed by method primary key. Each entry holds the illustration, the
        // support flag, the community link and the repair page, and the dialog receives the whole
        // map.
        Map<Object, Map<String, Object>> repairMethod = new HashMap<>(8);
        for (DynamicObject item : checkItemEntries) {
            if(checkRepairType.equals(item.getString("checkrepairtype"))){
                Map<String, Object> map = new HashMap<>(4);
                map.put("repairillust",item.get("repairillust"));
                map.put("issupportrepair",item.get("issupportrepair"));
                map.put("community",item.get("community"));
                map.put("repairpage",item.get("repairpage"));
                repairMethod.put(item.getPkValue(),map);
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_repair_description");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("checkItemEntries", repairMethod);
        // The row index is cached because the close callback (repairDescription) receives only the
        // chosen values and reads the row back from checkEntryRow.
        this.getView().getPageCache().put("checkEntryRow", String.valueOf(row));
        parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.RepairMethodEditPlugin");
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_repair_description"));
        this.getView().showForm(parameter);
        // When the repair type has just changed, the previous choice is dropped. Illustration and
        // repair ids are blanked on the form row and on the saved project row, and the saved
        // project takes the new repair type. The database row is addressed by the same index as
        // the form row, so both collections must be in the same order.
        if(isClear){
            //需要将新的记录保存至数据库
            Long projectId = this.getProjectId();
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "dmw_project_eas");
            DynamicObjectCollection checkItemEntry = project.getDynamicObjectCollection("checktreeentryentity");
            checkItemEntry.get(row).set("repairillust", "");
            checkItemEntry.get(row).set("repairids", "");
            checkItemEntry.get(row).set("checkrepairtype", checkItemList.get(row).get("checkrepairtype"));
            checkItemList.get(row).set("repairillust", "");
            checkItemList.get(row).set("repairids", "");
            SaveServiceHelper.save(new DynamicObject[]{project});
        }
        this.getView().updateView("checktreeentryentity");
    }

    public void openMainEntity(int row) {
        // The target comes from the starvastobject multi-select of the row's migration object.
        // None returns silently, more than one shows a not-supported tip, and exactly one is
        // opened.
        DynamicObjectCollection execEntryEntity = this.getModel().getEntryEntity("migtreeentryentity");
        DynamicObject migObj = execEntryEntity.get(row).getDynamicObject("migrateobjectexec");

        DynamicObjectCollection starEntryEntity = (DynamicObjectCollection) migObj.get("starvastobject");
        if(starEntryEntity.isEmpty()){
            return;
        }
        if(starEntryEntity.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持跳转。", "UserguideEASEditPlugin_32", "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObject startEntry = starEntryEntity.get(0);
        String starNum = startEntry.getString("fbasedataid_id");
        // Only bill and basedata entity types open a list, decided by the class name of the
        // metadata object. The page id joins the migration object id to this page's id, so opening
        // the same object twice gives the same page id.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(starNum);
        String typeStr = entityType.getClass().getName();
        switch (typeStr){
            case "kd.bos.entity.BillEntityType":
            case "kd.bos.entity.BasedataEntityType":
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId(starNum);
                param.setPageId(migObj.getString("id") + this.getView().getPageId());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                try {
                    this.getView().showForm(param);
                }
                catch (Exception e) {
                    // A failure to open is logged and shown as a tip instead of being thrown.
                    logger.error(e);
                    this.getView().showTipNotification(e.getMessage());
                }
                break;
            default:
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持跳转。", "UserguideEASEditPlugin_32", "imsc-dmw-platform", new Object[0]));
                break;
        }
    }

    public void openCommunityUrl(int row) {
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        // An empty community value means there is no link, so nothing opens.
        String url = checkItemList.get(row).getString("community");
        if("".equals(url)){
            return;
        }
        this.getView().openUrl(url);
        this.getView().updateView("checktreeentryentity");
    }

    public void execRepair(int row) {
        // Called with null args, so for a project in status G it only shows the tip and returns
        // false.
        boolean isContinue = this.checkProjectStatus(null);
        if(!isContinue){
            return;
        }
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        String repairColumn = checkItemList.get(row).getString("repaircolumn");
        String checkStatus = checkItemList.get(row).getString("checkstatus");
        String repairIllust = checkItemList.get(row).getString("repairillust");
        // Only C rows with a non-empty repair illustration can be repaired. The repaircolumn value
        // then chooses between the confirm dialog for oneKeyRepair and a hand repair page for
        // handleRepair. Any other value only refreshes the grid.
        if(!"C".equals(checkStatus)){
            return;
        }
        if("".equals(repairIllust)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("修复逻辑说明为空", "UnitSameCheckPlugin_14", "imsc-dmw-platform", new Object[0]));
            return;
        }
        if ("oneKeyRepair".equals(repairColumn)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dmw_repair_confirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("row",row);
            parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.RepairConfirmEditPlugin");
            parameter.setCloseCallBack(new CloseCallBack(this, "dmw_repair_confirm"));
            this.getView().showForm(parameter);
        }else if("handleRepair".equals(repairColumn)){
            // For hand repair, type B goes to handFixEas with the saved check log. Any other type
            // opens CheckItemHelper.openXhFixPage with the repair page.
            String repairType = checkItemList.get(row).getString("checkrepairtype");
            String repairPage = checkItemList.get(row).getString("repairpage");
            CheckItemLog checkItemLog = getCheckItemLog(row);
            DynamicObject checkItemObj = this.getModel().getEntryEntity("checktreeentryentity").get(row).getDynamicObject("checkitem");
            if ("B".equals(repairType)) {
                handFixEas(checkItemLog,checkItemObj,repairPage);
            } else {
                CheckItemHelper.openXhFixPage(getView(), repairPage, checkItemLog);
            }
        }
        this.getView().updateView("checktreeentryentity");
    }

    private CheckItemLog getCheckItemLog(int row) {
        // The log is read from the saved project, not from the form, using the row index. An empty
        // checkResultResponse_tag yields a blank CheckItemLog instead of null.
        Long projectId = this.getProjectId();
        DynamicObject projectEas = BusinessDataServiceHelper.loadSingle(projectId, "dmw_project_eas");
        DynamicObjectCollection checkEntryEntity = projectEas.getDynamicObjectCollection("checktreeentryentity");
        String result = checkEntryEntity.get(row).getString("checkResultResponse_tag");
        CheckItemLog checkItemLog = new CheckItemLog();
        if (StringUtils.isNotEmpty(result)) {
            checkItemLog = JSON.parseObject(result, CheckItemLog.class);
        }
        return checkItemLog;
    }

    public void handFixEas(CheckItemLog checkItemLog,DynamicObject checkItemObj,String repairPage){
        // The repair page value must equal eas, ignoring case; otherwise a tip is shown and no
        // page opens. The hand repair page receives the check item's migration object id and the
        // current link id.
        if (!"eas".equalsIgnoreCase(repairPage)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("修复页面地址有误", "UnitSameCheckPlugin_15", "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObject migration = checkItemObj.getDynamicObject("migrationobject");
        CheckItemHelper.openHandFixPage(getView(), checkItemLog, (Long) migration.getPkValue(), getDbLinkId());
    }

    private Long getDbLinkId() {
        // Callers need dblink to be set; its primary key is cast directly to Long.
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        return (Long) dbLink.getPkValue();
    }

    public void openLogPage(int row) {
        // Repair logs are found by check item id. Several logs open a filtered list in a new tab,
        // one log opens read-only in a modal, and none shows a tip.
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        DynamicObject checkItem = checkItemList.get(row).getDynamicObject("checkitem");
        Long checkItemId = (Long) checkItem.getPkValue();
        QFilter logFilter = new QFilter("checkitem", "=", checkItemId);
        List<Object> logIdList = QueryServiceHelper.queryPrimaryKeys("dmw_repair_log",
                new QFilter[]{logFilter},
                "id",
                -1);
        if (logIdList.size() > 1) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("dmw_repair_log");
            parameter.setFormId("bos_list");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(logFilter);
            parameter.setListFilterParameter(listFilterParameter);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if (logIdList.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("dmw_repair_log");
            parameter.setPkId(logIdList.get(0));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无修复日志", "UnitSameCheckPlugin_13", "imsc-dmw-platform", new Object[0]));
        }
    }

    /**
     * description: 修改分录类型数据，应用场景-新建映射关系，更新树分录
     *
     * @param entryKey 分录标识
     * @param iscObjMapping 迁移对象与集成方案的映射
     * @return void
     */
    private void updateEntry(String entryKey, Map<Long, Object> iscObjMapping) {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection schemeEntryList = model.getEntryEntity(entryKey);
        String migObjNum;
        String schemeNum;
        // The scope entry stores the scheme in scheme and identifies rows by migrateobject; the
        // execution entry uses startscheme and migrateobjectexec.
        if ("treeentryentity".equals(entryKey)) {
            migObjNum = "migrateobject";
            schemeNum = "scheme";
        } else {
            migObjNum = "migrateobjectexec";
            schemeNum = "startscheme";
        }
        for (int i = 0; i < schemeEntryList.size(); i++) {
            // Each row's scheme is replaced by the mapping value for its migration object's
            // primary key. A key missing from the mapping sets the field to null.
            DynamicObject schemeEntry = schemeEntryList.get(i);
            DynamicObject migObj = schemeEntry.getDynamicObject(migObjNum);
            //更新迁移范围、执行分录的方案字段
            schemeEntry.set(schemeNum, iscObjMapping.get((Long) migObj.getPkValue()));
        }
        this.getView().updateView(entryKey);
    }

    public void repairDescription(Map<String, Object> map) {
        // The row was cached by openRepairPage before the dialog opened.
        int row = Integer.parseInt(this.getView().getPageCache().get("checkEntryRow"));
        Object repairIllust = map.get("repairillust");
        Object repairId = map.get("repairids");
        Boolean isSupportRepair = (Boolean) map.get("issupportrepair");
        String community = (String) map.get("community");
        String repairPage = (String) map.get("repairpage");
        // 找到当前保存的项目
        Long projectId = this.getProjectId();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "dmw_project_eas");
        // 数据库存储的分录
        DynamicObjectCollection checkItemEntry = project.getDynamicObjectCollection("checktreeentryentity");
        // 单据编辑页面的分录
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        // The chosen repair is written twice. It goes into the form row, where
        // UserguideEASProjectHelper also derives the repair column and community display from it.
        // It also goes into the saved project's row at the same index, and that project is then
        // saved.
        DynamicObject checkEntry = checkItemList.get(row);
        checkEntry.set("repairillust", repairIllust);
        checkEntry.set("repairids", repairId);
        UserguideEASProjectHelper.setRepairColumn(checkEntry, isSupportRepair, checkEntry.getString("checkstatus"),repairPage);
        UserguideEASProjectHelper.setCommunity(checkEntry, community);
        this.getView().updateView("checktreeentryentity");
        checkItemEntry.get(row).set("repairillust", repairIllust);
        checkItemEntry.get(row).set("repairids", repairId);
        checkItemEntry.get(row).set("checkrepairtype", checkEntry.get("checkrepairtype"));
        checkItemEntry.get(row).set("issupportrepair", isSupportRepair);
        checkItemEntry.get(row).set("repairpage", repairPage);
        checkItemEntry.get(row).set("community", community);
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    public void repairConfirm(Map<String, Object> map) {
        // execRepair put row into the confirm dialog's parameters, and it comes back in the return
        // data as an Integer.
        int row = (Integer) map.get("row");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_exec_progress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        DynamicObject checkItemObj = (DynamicObject) this.getModel().getValue("checkitem", row);
        Long checkItemId = Long.parseLong(checkItemObj.getPkValue().toString());
        // repairids holds the chosen repair instance id as text, and it must parse as a long.
        String value = (String) this.getModel().getValue("repairids", row);
        Long repairId = Long.valueOf(value);
        parameter.setCustomParam("projectId", this.getProjectId());
        parameter.setCustomParam("dbLinkId",dbLink.getPkValue());
        parameter.setCustomParam("taskId", "");
        // 修复实例id
        parameter.setCustomParam("repairIds", Collections.singletonList(repairId));
        // The progress dialog receives the row's check result converted by statusConvert, its
        // detail, and the saved check log as JSON. The single check item and the single repair id
        // go as one-element lists, and row is passed along so it comes back on close.
        parameter.setCustomParam("checkresult", statusConvert((String) this.getModel().getValue("checkstatus", row)));
        parameter.setCustomParam("checkdetail", this.getModel().getValue("checkdetail_tag", row));
        CheckItemLog checkItemLog = getCheckItemLog(row);
        parameter.setCustomParam("checkItemLog",JSON.toJSONString(checkItemLog));
        Map<String, Object> data = new HashMap(8);
        data.put("taskTypeObj","repairbar");
        parameter.setCustomParam("taskData",data);
        List<Object> checkItemIds = Collections.singletonList(checkItemId);
        parameter.setCustomParam("checkitemids", checkItemIds);
        parameter.setCustomParam("row",row);
        parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.ProgressBarEditPlugin");
        parameter.setCloseCallBack(new CloseCallBack(this,"dmw_exec_progress"));
        this.getView().showForm(parameter);
    }

    /**
     * Maps a check status to the result code the progress dialog expects: B or C become B, D or E
     * become A, and any other value, A included, becomes C. A null status would throw
     * NullPointerException in the switch.
     */
    private String statusConvert(String nowStatus) {
        String newStatus = "";
        switch (nowStatus){
            case "B":
            case "C":
                newStatus = "B";
                break;
            case "D":
            case "E":
                newStatus = "A";
                break;
            default:
                newStatus = "C";
                break;
        }
        return newStatus;
    }

    public void repairProgress(Map<String, Object> map) {
        // The progress dialog returns either a repair job id or serialized task info.
        String repairJobId = (String) map.get("repair_jobid_cache");
        String taskInfo = (String) map.get("taskinfo");
        // A job id takes priority over task info. Both paths store the row that
        // updateRepairStatus writes to.
        if(StringUtils.isNotBlank(repairJobId)){
            this.getView().getPageCache().put("repair_jobid_cache",repairJobId);
            this.getView().getPageCache().put("row",String.valueOf(map.get("row")));
            this.updateRepairStatus(repairJobId);
        }else if(StringUtils.isNotBlank(taskInfo)){
            // The task info is a JSON map, and its id names the task whose status is checked.
            Map<String,Object> taskMap = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo,Map.class);
            this.getView().getPageCache().put("row",String.valueOf(map.get("row")));
            this.updateRepairStatus((String) taskMap.get("id"));
        }
    }

    /**
     * description: 处理动态字段实现--ui
     *
     */
    private void dynaFieldDeal() {
        // The dynamic entry is built from the same column list as the other dynamic hooks. Its
        // runtime controls are bound to this view, appended to the entryentity grid, and indexed
        // so that getControl can find them by key.
        EntryAp entryAp = EntryDynamicFieldUtil.createDynamicEntryAp(getDynaColDataList());
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        getView().createControlIndex(fieldEdits);
    }

    /**
     * description: 页面数据初始化处理
     *
     * @return void
     */
    private void pageInitDeal() {
        IFormView view = this.getView();
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        Object isCopy = view.getFormShowParameter().getCustomParam("isCopy");
        // The project name row is hidden for a new project (no projectid) and for a copy.
        if(id == null || isCopy != null){
            view.setVisible(Boolean.FALSE, "flexapprojectname");
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"startmigrate", "saveitem", "errormsgkey"});
        // A project with no saved id gets no project information panel and starts in status A.
        if (this.isExistProject()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"projectinfoap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"projectinfoap"});
            UserguideEASProjectHelper.setProjectStatus(this.getView(), "A");
        }
        Tab tab = this.getView().getControl("guidecontent");
        if ("tabpageap".equals(tab.getCurrentTab())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnprev"});
        }
        setDbLinkTestEnable();
        // The visibility changes are pushed to the client for these controls.
        FormUtil.updateView(this.getView(), new String[]{"startcheck", "startmigrate", "projectinfoap", "saveitem","errormsgkey"});
    }

    /**
     * description: 获取动态列数据
     *
     * @return java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    private List<Map<String, Object>> getDynaColDataList() {
        // Enabled module rows are read in sortnum order. Each top-level row (parent 0) of type A
        // becomes a column group, and each of its direct children becomes one column. Example: a
        // group numbered m1 with a child c1 yields fieldKey c1_d and groupFieldKey m1_d, with
        // captions taken from their names. Deeper levels and top-level rows of other types produce
        // no columns.
        DynamicObjectCollection initResults = QueryServiceHelper.query("dmw_module_eas",
                "id,name,number,parent,type",
                QFilterUtils.getEnableQFilter().toArray(),
                "sortnum");
        if (CollectionUtils.isEmpty(initResults)) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> list = new ArrayList(16);
        for (DynamicObject dyna : initResults) {
            long parentId = dyna.getLong("parent");
            String type = dyna.getString("type");
            Long id = dyna.getLong("id");
            if (parentId == 0 && "A".equals(type)) {
                //查询子级分类数据
                List<DynamicObject> childs = initResults.stream().filter(n -> id.equals(n.getLong("parent"))).collect(Collectors.toList());
                for (DynamicObject child : childs) {
                    Map<String, Object> map = new HashMap(16);
                    //字段标识固定加_d后缀
                    map.put("fieldKey", child.getString("number") + "_d");
                    map.put("fieldCaption", child.getString("name"));
                    map.put("groupFieldKey", dyna.getString("number") + "_d");
                    map.put("groupFieldName", dyna.getString("name"));
                    list.add(map);
                }
            }
        }
        return list;
    }

    private void migrateBaseInfoTab() {
        // A project number is assigned only once. If the field already has a value nothing
        // changes; otherwise the coding rule for dmw_project_eas generates a number from a fresh,
        // unsaved object.
        String value = (String) this.getModel().getValue("projectnumber");
        if(StringUtils.isNotEmpty(value)){
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_project_eas");
        String number = CodeRuleServiceHelper.getNumber("dmw_project_eas", project, null);
        this.getModel().setValue("projectnumber",number);
    }

    /**
     * description: 选择迁移方案F7添加筛选条件
     *
     * @param beforeF7SelectEvent 传入参数
     */
    private void migrateSchemeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String model = (String) this.getModel().getValue("migrationmodel");
        if (StringUtils.isEmpty(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择迁移模式。", "UserguideEASEditPlugin_0", "imsc-dmw-platform", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // A like filter limits the list to schemes whose migrationmodel contains the chosen code
        // anywhere; for example, A becomes %A%.
        model = "%" + model + "%";
        formShowParameter.getListFilterParameter().setFilter(new QFilter("migrationmodel", "like", model));
    }

    /**
     * @Description check项目状态
     * @Param args 操作事件参数，可为空
     * @return 是否允许继续执行
     */
    private boolean checkProjectStatus(BeforeDoOperationEventArgs args) {
        // Only status G blocks. args may be null when the method is called outside an operation,
        // and then the caller must act on the returned false.
        String projectStatus = this.getProjectStatus();
        if ("G".equals(projectStatus)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该项目已迁移完成，不允许执行操作。", "UserguideEASEditPlugin_30", "imsc-dmw-platform", new Object[0]));
            if (args != null) {
                args.setCancel(true);
            }
            return false;
        }
        return true;
    }

    public void updateRepairStatus(String repairTaskId) {
        // Only a finished task updates the row; otherwise nothing changes and no polling is
        // started here. The row comes from the row page cache entry written by repairProgress. The
        // new repair status is set on the form only and is not saved.
        TaskInfo repairTask = ScheduleServiceHelper.queryTask(repairTaskId);
        if(repairTask.isTaskEnd()){
            Map<String, Object> repairCustomData = ScheduleHelper.getTaskCustomData(repairTask);
            int row =Integer.parseInt(this.getView().getPageCache().get("row"));
            DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
            checkItemList.get(row).set("repairstatus", repairCustomData.get("repairstatus"));
            checkItemList.get(row).set("repairlog_show", ResManager.loadKDString("查看", "UnitSameCheckPlugin_10", "imsc-dmw-platform", new Object[0]));
            this.getView().updateView("checktreeentryentity");
        }
    }

    public String getTabSelect() {
        Tab tab = this.getView().getControl("guidecontent");
        return tab.getCurrentTab();
    }

    private void dataUpdateCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // key names the field whose edit was put to the user, as stored by setOldValue.
        String key = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_KEY);
        // Yes accepts the edit: the status returns to A, start check is enabled again, and the
        // scheme-derived entries are rebuilt from the current scheme.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            UserguideEASProjectHelper.setProjectStatus(this.getView(), "A");
            this.getView().setEnable(Boolean.TRUE, new String[]{"startcheck"});
            this.migrateSchemeChanged();
        } else {
            // No restores the field. The cached string is turned back into the field's type: a
            // date for begindate, a scheme loaded by primary key for migratescheme, and, for
            // easorgrangef7, the JSON id list reloaded into a refilled multi-select collection.
            // Other fields, such as beginperiodyear, get the string back as it is.
            Object value = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE);
            if (StringUtils.isEmpty((String) value)) {
                // Restores run between beginInit and endInit, so they are applied as
                // initialization rather than as a user edit; updateView then shows the value.
                this.getModel().beginInit();
                this.getModel().setValue(key, null);
                this.getModel().endInit();
                this.getView().updateView(key);
                return;
            }
            if ("begindate".equals(key)) {
                value = DateUtils.parseDate((String) value);
            } else if ("migratescheme".equals(key)) {
                Long pk = Long.valueOf((String) value);
                value = BusinessDataServiceHelper.loadSingleFromCache(pk, "dmw_scheme_eas");
            } else if ("easorgrangef7".equals(key)) {
                List list = JSON.parseObject((String) value, List.class);
                // The data entity's collection is cleared and refilled in place, with one addNew
                // row per loaded organization.
                DynamicObjectCollection orgF7s = this.getModel().getDataEntity(true).getDynamicObjectCollection("easorgrangef7");
                orgF7s.clear();
                //根据实体名获取数据实体类型可以避免缓存问题
                MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache("dmw_easorginfo");
                DynamicObject[] load = BusinessDataServiceHelper.load(list.toArray(), entityType);
                for (DynamicObject entity : load) {
                    orgF7s.addNew().set("fbasedataid", entity);
                }
                value = orgF7s;
            }
            this.getModel().beginInit();
            this.getModel().setValue(key, value);
            this.getModel().endInit();
            this.getView().updateView(key);
        }
    }

    private void modelUpdateCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes resets the status to A and clears the scheme and the organization range. If
        // migrationmodelchangekey holds a value, that value becomes the model and the basic
        // information tab is shown.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            UserguideEASProjectHelper.setProjectStatus(this.getView(), "A");
            this.getModel().setValue("migratescheme", null);
            this.getModel().setValue("easorgrangef7", null);
            String value = this.getView().getPageCache().get("migrationmodelchangekey");
            if (StringUtils.isNotEmpty(value)) {
                this.getModel().initValue("migrationmodel", value);
                this.getView().updateView("migrationmodel");
                Tab tab = this.getView().getControl("guidecontent");
                tab.activeTab("tabpageap1");
            }
        } else {
            // No puts the previous model back as initialization and refreshes hook visibility.
            String key = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_KEY);
            String value = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue(key, value);
            UserguideEASProjectHelper.setHookVisible(getView());
            this.getModel().endInit();
            this.getView().updateView(key);
        }
    }

    private void saveProjectClick() {
        // On success the changed flag is cleared, so migrateRangeNextCheck does not ask to save
        // again.
        boolean isSuccess = UserguideEASProjectHelper.saveProject(this.getView());
        if (isSuccess) {
            this.getModel().setDataChanged(false);
        }
    }

    private void schemeManageClick() {
        // Opens the scheme maintenance list as a modal tree list.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("dmw_scheme_eas");
        param.setFormId("bos_templatetreelist");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    private void setMigrateModelDeal(String key) {
        // Each card sets the model directly, A for reinitializecard and B for
        // historymigrationcard, then moves to the basic information tab.
        if ("reinitializecard".equals(key)) {
            this.getModel().setValue("migrationmodel", "A");
        } else if ("historymigrationcard".equals(key)) {
            this.getModel().setValue("migrationmodel", "B");
        }

        this.getView().updateView("migrationmodel");
        Tab tab = this.getView().getControl("guidecontent");
        tab.activeTab("tabpageap1");
    }

    /**
     * description: 迁移数据变更
     *
     * @param name 属性名
     * @param oldValue 旧值
     */
    private void dataChangeDeal(String name, Object oldValue) {
        // The period year is checked only when checkMigrateStatus allows the change. A year
        // outside 2000 to 2999 inclusive, such as 1999 or 3000, is reset to oldValue with a tip,
        // while 2000 and 2999 pass. Edits to begindate and beginperiodmonth get no range check.
        if (this.checkMigrateStatus(name, oldValue)) {
            Integer year = (Integer) this.getModel().getValue("beginperiodyear");
            boolean result = year != null && (year < 2000 || year > 2999) && "beginperiodyear".equals(name);
            if (result) {
                this.getView().showTipNotification(ResManager.loadKDString("数值范围不能超过[2000,2999]", "UserguideEASEditPlugin_5", "imsc-dmw-platform", new Object[0]));
                this.getModel().initValue("beginperiodyear", oldValue);
                this.getView().updateView("beginperiodyear");
            }
        }
    }

    private void schemeChangeDeal(String name, Object oldValue) {
        // The scheme-derived entries are rebuilt here only when the change needs no confirmation;
        // otherwise dataUpdateCallBack rebuilds them on Yes.
        if (this.checkMigrateStatus(name, oldValue)) {
            this.migrateSchemeChanged();
        }
    }

    /**
     * description: 检查迁移状态（执行过迁移后，不可修改）
     *
     * @param name 属性名
     * @param oldValue 旧值
     * @return boolean
     */
    private boolean checkMigrateStatus(String name, Object oldValue) {
        // Three outcomes. Status E, F or G reverts the field to oldValue with an error and returns
        // false. A saved project in any status other than A stores the old value, asks for
        // confirmation and returns false, so the result arrives in dataUpdateCallBack. A new
        // project, or status A, returns true and the change stands. For example, status B on a
        // saved project prompts, while status A does not.
        String status = this.getProjectStatus();
        boolean isMigrateStatus = "E".equals(status) || "F".equals(status) || "G".equals(status);
        if (isMigrateStatus) {
            this.getModel().initValue(name, oldValue);
            this.getView().updateView(name);
            String msg = ResManager.loadKDString("已进行迁移，不可修改迁移信息，请新增或复制项目进行处理。", "UserguideEASEditPlugin_6", "imsc-dmw-platform", new Object[0]);
            this.getView().showErrorNotification(msg);
            return false;
        } else if ((this.isExistProject()) && !"A".equals(status)) {
            this.setOldValue(name, oldValue);
            String msg = ResManager.loadKDString("修改迁移信息将重置迁移检查状态，请确认是否修改。", "UserguideEASEditPlugin_7", "imsc-dmw-platform", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_UPDATE_CALLBACK));
            return false;
        }

        return true;
    }

    /**
     * description: 迁移模式是否可修改
     *
     * @param isUpdate 是否可修改--参数
     * @param evt 事件参数如果需要取消事件
     * @return void
     */
    private void modelIsUpdateDeal(boolean isUpdate, BeforeClickEvent evt, boolean isPopUp) {
        // Called only from migrateModelChanged, with isUpdate true and evt null; evt is cancelled
        // only when one is given. In status E, F or G the change is refused and reverted.
        // Otherwise the confirm appears only when isPopUp is true, that is, when the model had a
        // previous value.
        String status = this.getProjectStatus();
        UserguideEASProjectHelper.setHookVisible(this.getView());

        boolean isMigrateStatus = "E".equals(status) || "F".equals(status) || "G".equals(status);
        if (isMigrateStatus) {
            String msg = ResManager.loadKDString("已进行迁移，不可修改迁移模式，请新增或复制项目进行处理。", "UserguideEASEditPlugin_8", "imsc-dmw-platform", new Object[0]);
            this.getView().showErrorNotification(msg);
            if (evt != null) {
                evt.setCancel(true);
            }
            // The changed model is put back, as the confirm's cancel answer does.
            this.getModel().initValue("migrationmodel", this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE));
            UserguideEASProjectHelper.setHookVisible(this.getView());
            return;
        }

        if (isUpdate && isPopUp) {
            String msg = ResManager.loadKDString("修改迁移模式将重置迁移方案及迁移检查状态，请确认是否修改。", "UserguideEASEditPlugin_9", "imsc-dmw-platform", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MODEL_UPDATE_CALLBACK));
            if (evt != null) {
                evt.setCancel(true);
            }
        }
    }

    private void btnNextBeforeClick(BeforeClickEvent evt) {
        // Each tab validates before moving forward; tabpageap and tabpageap4 have no checks.
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        switch (tab.getCurrentTab()) {
            case "tabpageap1":
                this.migrateBaseMsgNextCheck(evt);
                break;
            case "tabpageap2":
                this.migrateRangeNextCheck(evt);
                break;
            case "tabpageap3":
                this.migrateCheckNextCheck(evt);
                break;
            default:
                break;
        }
    }

    private void btnPreBeforeClick(BeforeClickEvent evt) {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        // Going back from the check tab clears the changed flag, so the form is not flagged as
        // having unsaved changes afterwards.
        if ("tabpageap3".equals(tab.getCurrentTab())) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * description: 校验-迁移检查,迁移执行
     *
     * @param evt 当前事件，用于非法情况的事件的截断
     * @return void
     */
    private void migrateCheckNextCheck(BeforeClickEvent evt) {
        String status = this.getProjectStatus();
        // Statuses D, E, F, G and H pass. Any other status is blocked only when the check entry
        // has rows, so an empty check list can always move on.
        boolean isPass = "D".equals(status) || "E".equals(status) || "F".equals(status) || "G".equals(status) || "H".equals(status);
        DynamicObjectCollection checkEntryEntity = this.getModel().getEntryEntity("checktreeentryentity");
        if (!isPass && !checkEntryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("存在检查不通过或未标记忽略的检查项，请确认再进行迁移。", "UserguideEASEditPlugin_10", "imsc-dmw-platform", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * description: 校验-迁移范围数据
     *
     * @param evt 当前事件，用于非法情况的事件的截断
     * @return void
     */
    private void migrateRangeNextCheck(BeforeClickEvent evt) {
        Object value = this.getModel().getValue("migratescheme");
        // Order matters. A scheme must be chosen first, then every migration object's integration
        // scheme must exist, and only then is the project saved. Missing schemes open the import
        // dialog, online if the cloud application answers and manual otherwise, and the click
        // stops here; closedCallBack updates the entries when that dialog closes.
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择迁移方案。", "UserguideEASEditPlugin_11", "imsc-dmw-platform", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //校验迁移对象关联的集成方案是否存在
        Map<Object, Map<String, Object>> entryEntityMap = this.verifyScheme();
        if (!entryEntityMap.isEmpty()) {
            boolean isConnected = this.verifyWebsite();
            //存在缺失的集成方案时打开导入界面
            this.openImportInterface(isConnected, entryEntityMap);
            evt.setCancel(true);
            return;
        }
        // A new project, or one with unsaved edits, triggers the save confirm; saving and moving
        // to the check tab then happen in confirmCallBack.
        if (!this.isExistProject() || this.getModel().getDataChanged()) {
            String msg = ResManager.loadKDString("即将为您自动“保存”并进入到下一步骤%s，请确认是否继续操作？", "UserguideEASEditPlugin_12", "imsc-dmw-platform", new Object[]{"\n"});
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(PROJECT_SAVE_CALLBACK));
            evt.setCancel(true);
        }
    }

    public Map<Object, Map<String, Object>> verifyScheme() {
        // Works in two passes. The first pass reads each row's scheme id, from initschemeid under
        // model A and from allschemeid otherwise, and sorts it into data-copy trigger ids or
        // service flow ids by integrattype. Both sets are then queried for existing primary keys.
        // The second pass records every row whose id is found in neither result, keyed by row
        // index. For example, three rows where only row 1's scheme is gone give {1: {...}}.
        DynamicObjectCollection migObjEntity = this.getModel().getEntryEntity("treeentryentity");
        Map<Object, Map<String, Object>> entryEntityMap = new HashMap(8);
        List<Object> migSchemeIdList = new ArrayList(8);
        List<Object> migServiceIdList = new ArrayList(8);
        String migrationModel = (String) this.getModel().getValue("migrationmodel");
        for (int i = 0; i < migObjEntity.size(); i++) {
            DynamicObject entry = migObjEntity.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            String initType = entry.getString("integrattype");
            if (migObj != null) {
                // migrationmodel and integrattype must be non-null here, since equals is called on
                // them.
                String initAllId = migrationModel.equals("A") ? "initschemeid" : "allschemeid";
                if (initType.equals("isc_data_copy_trigger")) {
                    migSchemeIdList.add(migObj.get(initAllId));
                } else {
                    migServiceIdList.add(migObj.get(initAllId));
                }
            }
        }
        QFilter schemeFilter = new QFilter("id", "in", migSchemeIdList);
        QFilter serviceFilter = new QFilter("id", "in", migServiceIdList);
        List<Object> schemeIdList = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger",
                new QFilter[]{schemeFilter},
                "id",
                -1);
        List<Object> serviceIdList = QueryServiceHelper.queryPrimaryKeys("isc_service_flow",
                new QFilter[]{serviceFilter},
                "id",
                -1);
        for (int i = 0; i < migObjEntity.size(); i++) {
            DynamicObject entry = migObjEntity.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                String initAllId;
                String initAllName;
                if (migrationModel.equals("A")) {
                    initAllId = "initschemeid";
                    initAllName = "initschemename";
                } else {
                    initAllId = "allschemeid";
                    initAllName = "allschemename";
                }
                Object schemeId = migObj.get(initAllId);
                if (!schemeIdList.contains(schemeId) && !serviceIdList.contains(schemeId)) {
                    Map<String, Object> map = new HashMap(4);
                    map.put("migrateobject", migObj.getPkValue());
                    map.put("integrattype", entry.getString("integrattype"));
                    map.put("schemename", migObj.getString(initAllName));
                    map.put("schemeid", migObj.getString(initAllId));
                    entryEntityMap.put(i, map);
                }
            }
        }
        return entryEntityMap;
    }

    public boolean verifyWebsite() {
        // Pings the newest cloud application record for this tenant and account, whatever its
        // status; with no record, the result is false.
        DynamicObject cloudApp = getCloudApp(true);
        if (cloudApp == null) {
            return false;
        }
        String urlString = cloudApp.getString("targeturl");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The connect and read timeouts are both set to one second.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 counts as reachable; redirects and error codes give false. An
            // IOException, including an unreachable host or a timeout, is logged and gives false.
            // The connection is disconnected in every case.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            return true;
        } catch (IOException e) {
            logger.error("网址无法连接", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void openImportInterface(boolean isConnected, Map<Object, Map<String, Object>> entryEntityMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject cloudApp = getCloudApp(false);
        if (isConnected) {
            // keystatus is true only when the record's status is S. The lookup here is limited to
            // S or F, unlike the ping.
            boolean keyStatus = cloudApp != null && "S".equals((cloudApp.get("billstatus")));
            parameter.setFormId("dmw_res_import_online");
            parameter.setCustomParam("migobjentryentity", entryEntityMap);
            // The close callback id equals the form id, and closedCallBack handles both import
            // variants alike.
            parameter.setCloseCallBack(new CloseCallBack(this, "dmw_res_import_online"));
            parameter.setCustomParam("keystatus", keyStatus);
        } else {
            parameter.setFormId("dmw_res_import_manual");
            parameter.setCustomParam("migobjentryentity", entryEntityMap);
            parameter.setCloseCallBack(new CloseCallBack(this, "dmw_res_import_manual"));
        }
        this.getView().showForm(parameter);
    }

    public DynamicObject getCloudApp(boolean isPing) {
        // Filters by the current tenant and account; when isPing is false, only S and F statuses
        // qualify. Results are sorted by version descending and limited to one row, so the highest
        // version wins. An empty result returns null.
        String accountId = RequestContext.get().getAccountId();
        String tenantId = RequestContext.get().getTenantId();
        List<String> statusList = new ArrayList<>(2);
        statusList.add(KEY_STATUS_S);
        statusList.add(KEY_STATUS_F);
        QFilter qFilter = new QFilter("tenantid", "=", tenantId);
        qFilter.and(new QFilter("accountid", "=", accountId));
        if (!isPing) {
            qFilter.and(new QFilter("billstatus", "in", statusList));
        }
        DynamicObjectCollection cloudApplication = QueryServiceHelper.query("res_pub_thirdapp_apply",
                "billstatus,targeturl,version",
                new QFilter[]{qFilter},
                "version DESC",
                1);
        if (cloudApplication != null && !cloudApplication.isEmpty()) {
            return cloudApplication.get(0);
        }
        return null;
    }

    /**
     * description: 校验-项目基础信息、确认项及集成连接
     *
     * @param evt 当前事件，用于非法情况的事件的截断
     * @return void
     */
    private void migrateBaseMsgNextCheck(BeforeClickEvent evt) {
        StringBuilder msg = new StringBuilder();
        // Three checks run in order, and the first failing group stops the next click with an
        // error. They are the required fields, the two confirmation checkboxes (a false Boolean
        // counts as missing), and a live connection test of the chosen link.
        msg.append(ResManager.loadKDString("请填写 ", "UserguideEASEditPlugin_13", "imsc-dmw-platform", new Object[0]));
        boolean hasEmpty = this.fieldIsEmpty(msg, "projectnumber", "projectname", "migrationmodel", "dblink");
        if (hasEmpty) {
            this.getView().showErrorNotification(msg.toString());
            evt.setCancel(true);
            return;
        }
        StringBuilder confirmMsg = new StringBuilder();
        confirmMsg.append(ResManager.loadKDString("迁移请确认 ", "UserguideEASEditPlugin_14", "imsc-dmw-platform", new Object[0]));
        boolean missingConfirm = this.fieldIsEmpty(confirmMsg, "confirmxhbackup", "migrateillustrate");
        if (missingConfirm) {
            this.getView().showErrorNotification(confirmMsg.toString());
            evt.setCancel(true);
            return;
        }

        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        String state = dbLink.getString("state");
        String messageAct = ResManager.loadKDString("活跃", "UserguideEASEditPlugin_15", "imsc-dmw-platform", new Object[0]);
        String messageAbnormal = ResManager.loadKDString("异常", "UserguideEASEditPlugin_16", "imsc-dmw-platform", new Object[0]);
        String messageUnknown = ResManager.loadKDString("未知", "UserguideEASEditPlugin_17", "imsc-dmw-platform", new Object[0]);
        // The stored link state appears in words in the failure message: S and F have their own
        // labels and anything else is unknown. Only the live test decides success.
        String stateName = KEY_STATUS_S.equals(state) ? messageAct : KEY_STATUS_F.equals(state) ? messageAbnormal : messageUnknown;
        IscServiceImpl iscService = new IscServiceImpl((Long) dbLink.getPkValue());
        Map<String, Object> result = iscService.testConnect();
        if (!(boolean) result.get("success")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"errormsgkey"});
            String message = ResManager.loadKDString("集成连接配置状态为“%1$s”,连接失败，原因为: %2$s。",
                    "UserguideEASEditPlugin_18", "imsc-dmw-platform", new Object[0]);
            // %1$s takes the state label and %2$s the reason returned by testConnect. The error
            // key area stays visible until a later successful test hides it.
            String messageFormat = String.format(message, stateName, result.get("message"));
            this.getView().showErrorNotification(messageFormat);
            evt.setCancel(true);
            return;
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{"errormsgkey"});
    }

    /**
     * Appends the quoted display name of each empty field to msg, always ends msg with a full
     * stop, and returns whether any field was empty. Null, blank strings and false count as empty;
     * any other non-null value counts as filled. Example: with projectname blank and dblink null,
     * msg gains both labels and true is returned.
     */
    private boolean fieldIsEmpty(StringBuilder msg, String... fields) {
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        boolean hasEmpty = false;
        for (String field : fields) {
            Object value = this.getModel().getValue(field);
            boolean result = value == null
                    || (value instanceof String && StringUtils.isBlank(value)) || (value instanceof Boolean && !(Boolean) value);
            if (result) {
                IDataEntityProperty property = dataEntityType.findProperty(field);
                String name = property.getDisplayName().getLocaleValue();
                msg.append('“').append(name).append("” ");
                hasEmpty = true;
            }
        }
        msg.append('。');
        return hasEmpty;
    }

    private void jumpIscLinkConfClick() {
        // Opens the integration link list in a new tab, restricted to the selected link's id;
        // without a link it does nothing.
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        if (dbLink == null) {
            return;
        }
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        linkQueryPkIdCollection.addLinkQueryPkId(dbLink.getPkValue());
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_database_link");
        param.setFormId("bos_list");
        param.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    private void dbLinkTestClick() {
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        if (dbLink == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先输入集成连接配置。", "UserguideEASEditPlugin_19", "imsc-dmw-platform", new Object[0]));
            return;
        }
        // Tests the selected link on demand. Failure shows the reason and the error key area;
        // success hides that area.
        IscServiceImpl iscService = new IscServiceImpl((Long) dbLink.getPkValue());
        Map<String, Object> result = iscService.testConnect();
        if (!(boolean) result.get("success")) {
            String msgTpl = ResManager.loadKDString("连接失败，原因为:%s", "UserguideEASEditPlugin_20", "imsc-dmw-platform", new Object[0]);
            String msg = String.format(msgTpl, result.get("message"));
            this.getView().setVisible(Boolean.TRUE, new String[]{"errormsgkey"});
            this.getView().showErrorNotification(msg);
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"errormsgkey"});
        this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功", "UserguideEASEditPlugin_21", "imsc-dmw-platform", new Object[0]));
    }

    private void setDbLinkTestEnable() {
        // The test button is enabled exactly when a link is selected.
        Object dbLink = this.getModel().getValue("dblink");
        if (dbLink == null) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"dblinktest"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"dblinktest"});
        }
    }

    private void migrateModelChanged(String name, Object oldValue) {
        // isPopUp is false when there was no previous model, so the first selection of a model
        // does not prompt.
        this.setOldValue(name, String.valueOf(oldValue));
        boolean isPopUp = oldValue != null;
        this.modelIsUpdateDeal(true, null, isPopUp);
    }

    private void setOldValue(String key, Object value) {
        // Flattens the old value into a string for the page cache. Dates go through
        // DateUtils.getDateString, a single base data object becomes its primary key, and a
        // multi-select collection becomes a JSON array of its fbasedataid_id values; other values
        // use String.valueOf. dataUpdateCallBack reverses each of these forms.
        if (value instanceof Date) {
            value = DateUtils.getDateString((Date) value);
        } else if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof MulBasedataDynamicObjectCollection) {
            List<Object> mulBasedatas = ((MulBasedataDynamicObjectCollection) value).stream()
                    .map(n -> n.get("fbasedataid_id")).collect(Collectors.toList());
            value = JSON.toJSONString(mulBasedatas);
        }
        this.getView().getPageCache().put(MIGRATION_MODEL_OLD_KEY, key);
        // A null old value is kept as an empty string, which dataUpdateCallBack restores as a cleared field.
        this.getView().getPageCache().put(MIGRATION_MODEL_OLD_VALUE, value == null ? "" : String.valueOf(value));
    }

    private void initLTreeStyle(String treeViewAp, String splitPanelAp) {
        // Only a project with a scheme gets a tree. The scheme is loaded from cache, the tree is
        // initialized from it, its split panel is expanded, and node 0 is opened.
        DynamicObject schemeData = (DynamicObject) this.getModel().getValue("migratescheme");
        if (schemeData == null) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeData.getPkValue(), "dmw_scheme_eas");
        UserguideEASLTreeRTableHelper treeBuild = new UserguideEASLTreeRTableHelper(this.getView());
        //左侧树形：迁移方案树展示初始化
        treeBuild.initTree(scheme, treeViewAp);
        Container splitPanel = this.getView().getControl(splitPanelAp);
        splitPanel.setCollapse(false);
        TreeView treeView = this.getView().getControl(treeViewAp);
        treeView.expand("0");
    }

    private void migrateSchemeChanged() {
        // All three scheme-derived entries and the cached repair job id are cleared first, so with
        // no scheme the form is left empty.
        this.getModel().deleteEntryData("treeentryentity");
        this.getModel().deleteEntryData("checktreeentryentity");
        this.getModel().deleteEntryData("migtreeentryentity");
        this.getView().getPageCache().put("repair_jobid_cache",null);
        DynamicObject schemeData = (DynamicObject) this.getModel().getValue("migratescheme");
        if (schemeData == null) {
            return;
        }
        // The scheme is loaded from the database, not the cache, and drives both trees and all
        // three grids. The id mapping and the integration scheme mapping are computed once and
        // shared by the scope and execution grids, so they are built before those views.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeData.getPkValue(), "dmw_scheme_eas");
        DynamicObjectCollection schemeEntry = scheme.getDynamicObjectCollection("treeentryentity");
        UserguideEASLTreeRTableHelper treeBuild = new UserguideEASLTreeRTableHelper(this.getView());
        //左侧树形：迁移方案树展示初始化
        treeBuild.initTree(scheme, "treeviewap");
        //左侧树形：迁移方案树展示初始化
        treeBuild.initTree(scheme, "treeviewap_exec");
        Container splitPanel = this.getView().getControl("splitpanel_mscope");
        splitPanel.setCollapse(false);
        Container splitPanelExec = this.getView().getControl("splitpanel_exec");
        splitPanelExec.setCollapse(false);
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.expand("0");
        TreeView treeViewExec = this.getView().getControl("treeviewap_exec");
        treeViewExec.expand("0");
        String migrateModel = (String) this.getModel().getValue("migrationmodel");
        Map<Long, Object> idMappingMap = UserguideEASProjectHelper.getIdMappingMap(schemeEntry, "t_dmw_project_eas_obj");
        Map<Long, Object> iscObjMapping = UserguideEASProjectHelper.getIscObjMapping(schemeEntry, migrateModel);
        //右侧表格：迁移范围分录
        UserguideEASProjectHelper.migrateRangeView(schemeEntry, idMappingMap, iscObjMapping, this.getView());
        //右侧表格：迁移检查
        UserguideEASProjectHelper.checkItemView(schemeEntry, this.getView());
        //右侧表格：迁移执行
        UserguideEASProjectHelper.migrateExecView(schemeEntry, idMappingMap, iscObjMapping, this.getView());
    }

    private Long getProjectId() {
        // The saved project id lives in the existProject page cache entry. An empty entry means no
        // saved project and returns 0, which isExistProject treats as a new project.
        String project = this.getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        }

        return Long.parseLong(project);
    }


    /**
     * 获取当前项目状态
     * @return 项目状态
     */
    private String getProjectStatus() {
        // Read from the projectstatus page cache entry, so it is null when nothing is stored.
        // Callers compare it against a literal with the literal first, which tolerates null.
        return this.getPageCache().get("projectstatus");
    }

    private boolean isExistProject() {
        return this.getProjectId() != 0L;
    }

    private UserguideEASCheckHelper getUserguideEASCheckHelper() {
        // Built lazily against the current view on the first call and reused after that.
        if (Objects.isNull(this.userguideEASCheckHelper)) {
            this.userguideEASCheckHelper = UserguideEASCheckHelper.build(this.getView());
        }
        return this.userguideEASCheckHelper;
    }

    private UserguideEASMigrateHelper getUserguideEASMigrateHelper() {
        if (Objects.isNull(this.userguideEASMigrateHelper)) {
            this.userguideEASMigrateHelper = UserguideEASMigrateHelper.build(this.getView());
        }
        return this.userguideEASMigrateHelper;
    }

}
