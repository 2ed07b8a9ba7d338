/*
 * Keeps a tree of migration objects and the treeentryentity entry grid of a migration scheme form
 * in step. Binding the data rebuilds the tree and re-checks nodes taken from the entry rows. It
 * may then raise confirm dialogs for rows whose object no longer fits the chosen migration model,
 * or whose default sort number has changed. Checking or unchecking a node resolves the
 * easobjectrelys dependencies of the objects involved and asks the user before the entries are
 * rebuilt. Each dialog writes its state to the page cache before showConfirm, and confirmCallBack
 * dispatches on the callback id to read that state back.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.DmwSchemeTreeHelper;
import kd.imsc.dmw.helper.MigrateTreeEntryHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * @Description EAS云迁移方案编辑插件
 */
public class DmwSchemeEASEditPlugin extends AbstractImbdBillPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener{
    private static final String COLOR = "#EAF0F4";
    private static final String TREE_VIEWAP = "treeviewap";
    private static final String SEARCHAP = "searchap";
    /**
     * Some ids below also serve as page-cache keys: CALLBACK_MODEL, CALLBACK_RELY,
     * CALLBACK_UNCHECK and CALLBACK_SCHEME_VALIDATE each hold state that a dialog handler needs
     * after the confirm returns in a later request.
     */
    private static final String CALLBACK_MODEL = "callback_model";
    private static final String CALLBACK_EXECNUM = "callback_execnum";
    private static final String CALLBACK_RELY = "callback_rely";
    private static final String CALLBACK_UPDATENUM = "callback_updatenum";
    /**
     * Page-cache key for the id of the node last passed to treeNodeCheck; the Cancel branch of
     * relyCancelCallback checks that node again.
     */
    private static final String CHECK_NODE = "check_node";
    private static final String CALLBACK_RELY_CANCEL = "callback_rely_cancel";
    private static final String CALLBACK_SCHEME_VALIDATE = "callback_scheme_validate";
    private static final String SUBMIT = "submit";
    /**
     * Page-cache key for the first checked node id, which is passed as the focus argument when
     * nodes are re-checked after a dependency dialog.
     */
    private static final String FOCUS_NODE = "focusNode";
    private static final String CALLBACK_UNCHECK = "callback_uncheck";
    private static final String SCHEME_NUM = "schemeNum";
    private static final String OBJ_NUM = "objNum";
    /**
     * Page-cache key for the JSON map from entry primary key to recomputed default sort number,
     * written by checkSortNum and read by updateDefNum.
     */
    private static final String DEF_NUM_CACHE = "defNumCache";
    /**
     * Compared with the form show status; checkSortNum does nothing when the form opens with this
     * status.
     */
    private static final String ADD_NEW = "ADDNEW";
    /**
     * Created on first use by getSchemeTreeHelper. Several handlers build their own
     * DmwSchemeTreeHelper instead, so any state kept inside this instance is not shared with them.
     */
    private DmwSchemeTreeHelper schemeTreeHelper;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView treeView = this.getView().getControl(TREE_VIEWAP);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        Search search = this.getView().getControl(SEARCHAP);
        if (search != null){
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DmwSchemeTreeHelper helper = this.getSchemeTreeHelper();
        //初始化树（导入分录，需要注册树）
        helper.initTree();
        //保存后勾选之前已选中节点
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        Set<String> checkNodes = this.getCheckNodes(entryEntity);
        String status = (String) this.getModel().getValue("status");
        //已提交和已审核状态需要锁定已有节点
        if ("B".equals(status) || "C".equals(status)){
            // For submitted (B) or audited (C) schemes, the helper's node id list is passed as the
            // second argument; every other status passes an empty list.
            helper.checkNodeByDmwObject(checkNodes,helper.getNodeIds(),null);
        }else {
            helper.checkNodeByDmwObject(checkNodes,Collections.emptyList(),null);
        }

        //检查虚拟分录“迁移对象”存在无效对象，提示
        this.checkSchemeObj(this.getView());

        //判断是否有修改默认顺序号,有则执行更新
        this.checkSortNum();

        //处理页面样式
        this.pageStyleDeal();
    }

    /**
     * Collects the migration object id of each entry row as a string. Rows without an object are
     * skipped, duplicate objects collapse into one id, and an empty grid gives an empty set.
     */
    private Set<String> getCheckNodes(DynamicObjectCollection entryEntity) {
        Set<String> checkNodes = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj == null){
                continue;
            }
            checkNodes.add(migObj.getString("id"));
        }
        return checkNodes;
    }


    /**
     * Flags rows whose object no longer supports the selected model. With model A, an object is
     * flagged when issupportinit is false; with model B, when issupportall is false; with both
     * selected, either test flags the row. The flagged primary keys go to the page cache, and one
     * OKCancel dialog lists the object names. The answer reaches schemeValidateCallback through
     * the default branch of confirmCallBack.
     */
    private void checkSchemeObj(IFormView view) {
        String model = (String) this.getModel().getValue("migrationmodel");
        Set<String> migrateModel = DynamicObjectUtils.getMulcomboSet(model);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dyobj : entryEntity) {
            DynamicObject migobj = dyobj.getDynamicObject("migrateobject");
            if (migobj == null){
                continue;
            }
            //迁移模型为全量并且对象迁移模型不支持全量模型 或者 迁移模型为初始化并且对象迁移模型不支持初始化
            boolean result = (migrateModel.contains("A") && !migobj.getBoolean("issupportinit"))
                    || (migrateModel.contains("B") && !migobj.getBoolean("issupportall"));
            if (result){
                list.add(dyobj);
            }
        }
        if (!list.isEmpty()){
            // Names and primary keys come from the same flagged rows, so the names shown match the
            // rows that schemeValidateCallback removes.
            List<String> names = list.stream().map(n -> n.getDynamicObject("migrateobject").getString("name")).collect(Collectors.toList());
            Set<Long> ids = list.stream().map(n -> (Long) n.getPkValue()).collect(Collectors.toSet());
            //加入缓存进行后续判断是否保留对象
            this.getPageCache().put(CALLBACK_SCHEME_VALIDATE, JSONObject.toJSONString(ids));
            // Whenever A is among the selected models, the A message is shown, even if B is also
            // selected and some rows were flagged only by the B test.
            if (migrateModel.contains("A")){
                String msg = String.format(ResManager.loadKDString("%s迁移对象已不支持初始化模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象。"
                        , "DmwSchemeEASEditPlugin_7", "imsc-dmw-platform"),String.join(",", names));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SCHEME_VALIDATE, this));
            }else {
                String msg = String.format(ResManager.loadKDString("%s迁移对象已不支持全量迁移模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象。"
                        , "DmwSchemeEASEditPlugin_8", "imsc-dmw-platform"),String.join(",", names));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SCHEME_VALIDATE, this));
            }

        }
    }


    /**
     * Recomputes each entry's default sort number from the module sortnum, a dot, and the
     * three-digit form of the object sortnum, then compares it with the stored sortnumdefault. For
     * example, module sortnum "02" and a three-digit part "005" give "02.005", so a row storing
     * "02.004" is collected.
     */
    private void checkSortNum() {
        String status = String.valueOf(this.getView().getFormShowParameter().getStatus());
        DmwSchemeTreeHelper dmwSchemeTreeHelper = this.getSchemeTreeHelper();
        if (!ADD_NEW.equals(status)) {
            //获取选中节点对应的模块
            Map<Object, String> moduleSortNumMap = new HashMap<>(8);
            //获取分录
            DynamicObjectCollection migObjEntries = this.getModel().getEntryEntity("treeentryentity");
            //获取迁移对象所属模块的ID
            List<Object> moduleIdList = migObjEntries.stream().filter(n -> n.getDynamicObject("migrateobject") != null)
                    .map(n -> n.getDynamicObject("migrateobject").getDynamicObject("group").get("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", moduleIdList);
            Map<Object, DynamicObject> moduleMap = BusinessDataServiceHelper.loadFromCache("dmw_module_eas", qFilter.toArray());
            for (DynamicObject module : moduleMap.values()) {
                moduleSortNumMap.put(module.getPkValue(), module.getString("sortnum"));
            }

            Map<Object, String> difNumMap = new HashMap<>(8);
            //获取迁移对象与方案对应模块的旧顺序号
            for (DynamicObject entry : migObjEntries) {
                DynamicObject migObj = entry.getDynamicObject("migrateobject");
                if (migObj == null) {
                    continue;
                }
                DynamicObject migScheme = migObj.getDynamicObject("group");
                //方案对应的模块顺序号等于主页面对应模块的顺序号
                StringBuilder schemeNewNum = new StringBuilder(moduleSortNumMap.get(migScheme.get("id")));
                //迁移对象对应三位
                String objNewNum = dmwSchemeTreeHelper.getThreeDigit(new StringBuilder(migObj.getString("sortnum")));
                String objNewDefNum = String.valueOf(schemeNewNum.append('.').append(objNewNum));
                //获取默认顺序号
                String objOldDefNum = entry.getString("sortnumdefault");
                // Only rows whose stored value differs are collected, keyed by entry primary key;
                // when none differ, no dialog is shown.
                if (!objOldDefNum.equals(objNewDefNum)){
                    difNumMap.put(entry.getPkValue(), objNewDefNum);
                }
            }
            if (!difNumMap.isEmpty()){
                // The map is cached because the YesNo answer arrives in a later request, which
                // updateDefNum handles.
                this.getView().getPageCache().put(DEF_NUM_CACHE, JSON.toJSONString(difNumMap));
                String msg = ResManager.loadKDString("检测到默认顺序号有变，是否更新现有默认顺序号", "DmwSchemeEASEditPlugin_16", "imsc-dmw-platform");
                this.getView().showConfirm(msg,MessageBoxOptions.YesNo,new ConfirmCallBackListener(CALLBACK_UPDATENUM,this));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DmwSchemeTreeHelper helper = this.getSchemeTreeHelper();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        Set<String> checkNodes = this.getCheckNodes(entryEntity);
        Boolean isSysPreset = (Boolean) this.getModel().getValue("issyspreset");
        //提交、审核后，根据已选中的节点和迁移对象分录重构树勾选
        if (SUBMIT.equals(operateKey) || "audit".equals(operateKey)){
            OperationResult operationResult = args.getOperationResult();
            // The tree is rebuilt only when submit or audit succeeded. lockAllNode is called on
            // the field, which getSchemeTreeHelper has just set, so it is the same instance as
            // helper.
            if (operationResult != null && operationResult.isSuccess()){
                helper.initTree();
                schemeTreeHelper.lockAllNode();
                //重新勾选节点
                helper.checkNodeByDmwObject(checkNodes,Collections.emptyList(),null);
            }

        }else if (!isSysPreset && ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey))){
            //初始化树（导入分录，需要注册树）
            helper.initTree();
            //重新勾选节点
            helper.checkNodeByDmwObject(checkNodes,Collections.emptyList(),null);
        }else if ("sortbydefault".equals(operateKey)){
            //执行顺序号重排提示
            if (!this.verifyHaveExecNum(entryEntity)){
                helper.sortByDefault(entryEntity, MessageBoxResult.Yes, this.getView());

            }

        }else if ("sortbysequence".equals(operateKey)){
            helper.sortByExecNum(entryEntity, MessageBoxResult.Yes, this.getView());
        }else if("updatesequence".equals(operateKey)){
            //根据选中行更新顺序号
            EntryGrid entryGrid = this.getControl("treeentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            helper.updateSequence(entryEntity,selectRows);
        }


        this.getView().updateView("treeentryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        String key = e.getProperty().getName();
        switch (key) {
            case "migrationmodel":
                this.modelChanged(oldValue);
                break;
            default:
        }
    }

    /**
     * Returns true at the first row with a non-zero sortnumexec, after opening a single YesNo
     * dialog, so later rows are not scanned. Returns false without a dialog when every row is zero
     * or the grid is empty.
     */
    public boolean verifyHaveExecNum(DynamicObjectCollection entryEntity) {
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            if (sortNumExec != 0) {
                String msg = ResManager.loadKDString("已有执行顺序号将被刷新，是否继续执行？", "DmwSchemeEASEditPlugin_9", "imsc-dmw-platform");
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_EXECNUM, this));
                return true;
            }
        }
        return false;
    }

    /**
     * With no entry rows, the tree is reset and field visibility updated at once. Otherwise the
     * old model value is cached and an OKCancel dialog asks before the entries are cleared,
     * leaving the decision to modelCallBack.
     */
    private void modelChanged(Object oldValue) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.modelTreeDeal();
            this.pageStyleDeal();
        }else {
            this.getPageCache().put(CALLBACK_MODEL, (String) oldValue);
            String msg = ResManager.loadKDString("切换迁移模式将清空迁移对象分录，请确认。", "DmwSchemeEASEditPlugin_10", "imsc-dmw-platform");
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_MODEL, this));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        DmwSchemeTreeHelper helper = this.getSchemeTreeHelper();
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACK_MODEL:
                modelCallBack(result);
                break;
            case CALLBACK_RELY:
                this.relyCallback(result);
                break;
            case CALLBACK_RELY_CANCEL:
                this.relyCancelCallback(result);
                break;
            case CALLBACK_EXECNUM:
                // The sort receives the user's answer, and the grid is refreshed here because this
                // path does not pass through afterDoOperation.
                helper.sortByDefault(this.getModel().getEntryEntity("treeentryentity"), result, this.getView());
                this.getView().updateView("treeentryentity");
                break;
            case CALLBACK_UPDATENUM:
                this.updateDefNum(result);
                break;
            default:
                this.schemeValidateCallback(result);
        }
    }

    /**
     * On Yes, reads the map cached by checkSortNum and writes each row's new default number,
     * leaving rows with no map entry unchanged, then refreshes the grid and saves. Any other
     * answer keeps the stored numbers as they are.
     */
    private void updateDefNum(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)){
            String numCache = this.getView().getPageCache().get(DEF_NUM_CACHE);
            Map<Object, String> defNumMap = (Map<Object, String>) JSON.parseObject(numCache, Map.class);
            DynamicObjectCollection migObjEntries = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject entry : migObjEntries) {
                //更新默认顺序号
                String defNum = defNumMap.get(entry.getPkValue());
                if (defNum != null){
                    entry.set("sortnumdefault", defNum);
                }
            }
            this.getView().updateView("treeentryentity");
            // The save runs after the rows are updated, so it persists the new default numbers.
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Handles the answer to the uncheck dialog. Yes unchecks the dependent objects stored under
     * CALLBACK_UNCHECK and rebuilds the entries from what remains. Cancel re-checks the node the
     * user just unchecked. No adds the cached CALLBACK_RELY set, which cancelMigRelyDeal never
     * fills, so the entries are rebuilt from the current selection.
     */
    private void relyCancelCallback(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            String unCheck = this.getPageCache().get(CALLBACK_UNCHECK);
            List<String> list = (List<String>) JSONObject.parseObject(unCheck, List.class);
            String focusNode = this.getPageCache().get(FOCUS_NODE);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            treeView.uncheckNodes(list);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            // When nothing is left selected the rows are deleted, and the rebuild below still runs
            // with the empty list.
            if (selectedNodeId.isEmpty()) {
                this.getModel().deleteEntryData("treeentryentity");
            }
            DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
            helper.buildTreeEntityByNode(selectedNodeId);
            helper.checkNodeByDmwObject(selectedNodeId,Collections.emptyList(),focusNode);
            MigrateTreeEntryHelper.build(this.getView(), "treeentryentity", "migrateobject");
        } else if (MessageBoxResult.Cancel.equals(result)) {
            String checkNode = this.getPageCache().get(CHECK_NODE);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            //勾上节点ID
            selectedNodeId.add(checkNode);
            DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
            helper.checkNodeByDmwObject(selectedNodeId,Collections.emptyList(),checkNode);
        } else {
            String relyString = this.getPageCache().get(CALLBACK_RELY);
            String focusNode = this.getPageCache().get(FOCUS_NODE);
            Set<String> rely = (Set<String>) JSONObject.parseObject(relyString, Set.class);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            // As in the Yes branch of relyCallback, the cached dependency ids are appended to the
            // selection before the rebuild.
            selectedNodeId.addAll(new ArrayList<>(rely));
            DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
            helper.buildTreeEntityByNode(selectedNodeId);
            helper.checkNodeByDmwObject(selectedNodeId,Collections.emptyList(),focusNode);
            MigrateTreeEntryHelper.build(this.getView(), "treeentryentity", "migrateobject");
        }
    }

    /**
     * On Yes, deletes the rows whose primary keys checkSchemeObj cached, then saves and refreshes
     * the form. Any other answer keeps the rows but disables the content panel and the listed
     * toolbar buttons, and passes the tree's cached root node through setTreeDisabled.
     */
    private void schemeValidateCallback(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)){
            String ids = this.getPageCache().get(CALLBACK_SCHEME_VALIDATE);
            Set<String> idSet = (Set<String>) JSONObject.parseObject(ids, Set.class);
            List<Integer> list = new ArrayList<>(16);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            //循环移除分录
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if (idSet.contains(entry.getPkValue())){
                    list.add(i);
                }
            }
            int[] ints = new int[list.size()];
            for (int j = 0; j < list.size(); j++) {
                ints[j] = list.get(j);
            }
            // The save and refresh that follow persist the shorter entry list and reload the form
            // from it.
            this.getModel().deleteEntryRows("treeentryentity",ints);
            this.getView().invokeOperation("save");
            this.getView().invokeOperation("refresh");
        }else {
            //设置界面不可编辑（除树和关闭外）
            this.getView().setEnable(false,
                    new String[]{"conentpanel", "bar_new", "bar_copy", "bar_save", "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit"});
            TreeView treeView = (TreeView) this.getControl(TREE_VIEWAP);
            // The root node is read back from the page cache under the tree key and pushed to the
            // control once setTreeDisabled has updated it.
            TreeNode rootNode = JSON.parseObject(this.getPageCache().get(TREE_VIEWAP), TreeNode.class);
            DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
            helper.setTreeDisabled(rootNode);
            treeView.updateNode(rootNode);
            //展开根节点
            treeView.expand(rootNode.getId());
        }

    }

    /**
     * Handles the answer to the dependency dialog raised on check. Yes adds the missing
     * dependencies to the selection, rebuilds the entries and re-checks with focus on the cached
     * node. Cancel unchecks the objects that lacked dependencies. No, labelled as the ignore
     * button, rebuilds the entries from the current selection only.
     */
    private void relyCallback(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            String relyString = this.getPageCache().get(CALLBACK_RELY);
            String focusNode = this.getPageCache().get(FOCUS_NODE);
            Set<String> rely = (Set<String>) JSONObject.parseObject(relyString, Set.class);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            selectedNodeId.addAll(new ArrayList<>(rely));

            DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
            helper.buildTreeEntityByNode(selectedNodeId);
            helper.checkNodeByDmwObject(selectedNodeId,Collections.emptyList(),focusNode);
            MigrateTreeEntryHelper.build(this.getView(), "treeentryentity", "migrateobject");
        } else if (MessageBoxResult.Cancel.equals(result)) {
            String unCheck = this.getPageCache().get(CALLBACK_UNCHECK);
            List<String> list = (List<String>) JSONObject.parseObject(unCheck, List.class);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            // No entry rebuild happens on this path; only the tree's check marks change.
            treeView.uncheckNodes(list);
        } else {
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
            helper.buildTreeEntityByNode(selectedNodeId);
        }

    }

    /**
     * Yes clears the entries and resets the tree for the new model. Otherwise the cached old value
     * is put back between beginInit and endInit, so the restore does not raise propertyChanged and
     * open the same dialog again; the field is then refreshed by hand.
     */
    private void modelCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            //清空分录
            this.modelTreeDeal();
            this.pageStyleDeal();
        } else {
            String oldValue = this.getPageCache().get(CALLBACK_MODEL);
            this.getModel().beginInit();
            this.getModel().setValue("migrationmodel", oldValue);
            this.getModel().endInit();
            this.getView().updateView("migrationmodel");
        }
    }

    /**
     * Shows initscheme and initintegrattype for model A and allscheme and allintegrattype for
     * model B, or all four for both. When neither value is selected, no visibility is changed.
     */
    private void pageStyleDeal() {
        String model = (String) this.getModel().getValue("migrationmodel");
        Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(model);
        if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"initscheme", "initintegrattype", "allscheme", "allintegrattype"});
        } else if (mulcomboSet.contains("A")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"initscheme", "initintegrattype"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"allscheme", "allintegrattype"});
        } else if (mulcomboSet.contains("B")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"allscheme", "allintegrattype"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"initscheme", "initintegrattype"});
        }
    }

    /**
     * Deletes all entry rows before re-initialising the tree, using a fresh helper rather than the
     * cached one.
     */
    private void modelTreeDeal() {
        this.getModel().deleteEntryData("treeentryentity");
        DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
        helper.initTree();
    }

    /**
     * 勾选节点事件监听
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // The node id is cached first so that a Cancel in the uncheck dialog can check it again.
        // When a dependency dialog opens, the rebuild is left to its callback; when none opens,
        // the entries are rebuilt here from the checked ids.
        this.getPageCache().put(CHECK_NODE, (String) treeNodeCheckEvent.getNodeId());
        TreeView treeView = this.getView().getControl(TREE_VIEWAP);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getCheckedNodeIds();
        //树中无选中节点，则直接清空
        if (selectNodeIds.isEmpty()) {
            // Returning here also skips MigrateTreeEntryHelper.build at the end of the method.
            this.getModel().deleteEntryData("treeentryentity");
            return;
        }
        Boolean checked = treeNodeCheckEvent.getChecked();
        //勾选
        if (checked) {
            boolean isRely = this.checkRelyDatas(selectNodeIds);
            if (!isRely) {
                DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
                helper.buildTreeEntityByNode(selectNodeIds);
            }
        } else {
            boolean isRely = this.cancelCheckRelyDatas(selectNodeIds);
            if (!isRely) {
                DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
                helper.buildTreeEntityByNode(selectNodeIds);
            }
        }
        MigrateTreeEntryHelper.build(this.getView(), "treeentryentity", "migrateobject");
    }

    /**
     * 校验所勾选的节点是否有依赖关系的数据
     */
    private boolean checkRelyDatas(List<String> nodeIds) {
        // Objects are loaded for the checked ids, while the set treated as already chosen comes
        // from the tree's selected ids; a dependency counts as missing only when its id is not in
        // that selected set.
        Set<Long> idList = new HashSet<>(nodeIds.size());
        nodeIds.stream().forEach(n -> idList.add(Long.valueOf(n)));
        QFilter qFilter = new QFilter("id", "in", idList);
        Map<Object, DynamicObject> migrationObjs = BusinessDataServiceHelper.loadFromCache("dmw_migration_object_eas",
                "id,easobjectrelys,number,name", qFilter.toArray());

        Set<String> relyDatas = new HashSet<>(16);
        Set<String> unCheckTree = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();
        TreeView treeView = this.getControl(TREE_VIEWAP);
        Set<Long> selectNodes = new HashSet<>(16);
        List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        selectedNodeIds.forEach(n->selectNodes.add(Long.valueOf(n)));
        // 依赖处理
        doMigRelyDeal(selectNodes, migrationObjs, relyDatas, unCheckTree, builder);

        builder.append(ResManager.loadKDString("请确认是否一起添加到方案。", "DmwSchemeEASEditPlugin_4", "imsc-dmw-platform"));
        // With no missing dependency, no dialog is shown and the message built above is discarded;
        // false tells treeNodeCheck to rebuild the entries itself.
        if (relyDatas.isEmpty()) {
            return false;
        }
        //将信息加入缓存，防止confirm框后信息丢失
        this.getPageCache().put(CALLBACK_RELY, JSONObject.toJSONString(relyDatas));
        this.getPageCache().put(CALLBACK_UNCHECK, JSONObject.toJSONString(unCheckTree));
        // The first checked id, not necessarily the node just clicked, becomes the focus node for
        // the later re-check.
        this.getPageCache().put(FOCUS_NODE,nodeIds.get(0));
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "DmwSchemeEASEditPlugin_11", "imsc-dmw-platform"));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("忽略", "DmwSchemeEASEditPlugin_12", "imsc-dmw-platform"));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DmwSchemeEASEditPlugin_13", "imsc-dmw-platform"));
        // The three buttons get custom labels, and the answer is routed to relyCallback.
        this.getView().showConfirm(builder.toString(), "", options, null, new ConfirmCallBackListener(CALLBACK_RELY,this), btnNameMaps);

        return true;
    }

    /**
     * 校验所勾选的节点是否有依赖关系的数据
     */
    private boolean cancelCheckRelyDatas(List<String> nodeIds) {
        // Works like checkRelyDatas, but hands the list returned by getSelectedNodeId to
        // cancelMigRelyDeal, which removes ids from it as it cascades. The dialog appears only
        // when some object lost a dependency, and its answer goes to relyCancelCallback.
        Set<Long> idList = new HashSet<>(nodeIds.size());
        nodeIds.stream().forEach(n -> idList.add(Long.valueOf(n)));
        QFilter qFilter = new QFilter("id", "in", idList);
        Map<Object, DynamicObject> migrationObjs = BusinessDataServiceHelper.loadFromCache("dmw_migration_object_eas",
                "id,easobjectrelys,number,name", qFilter.toArray());

        Set<String> relyDatas = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();
        TreeView treeView = this.getControl(TREE_VIEWAP);
        Set<Long> selectNodes = new HashSet<>(16);
        List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        selectedNodeIds.forEach(n->selectNodes.add(Long.valueOf(n)));
        // 依赖处理
        Set<String> unCheckTree = new HashSet<>(16);
        cancelMigRelyDeal(selectedNodeIds, migrationObjs, relyDatas, unCheckTree,builder);

        builder.append(ResManager.loadKDString("请确认是否一起取消勾选。", "DmwSchemeEASEditPlugin_5", "imsc-dmw-platform"));

        if (unCheckTree.isEmpty()) {
            return false;
        }

        this.getPageCache().put(CALLBACK_RELY, JSONObject.toJSONString(relyDatas));
        this.getPageCache().put(CALLBACK_UNCHECK, JSONObject.toJSONString(unCheckTree));
        this.getPageCache().put(FOCUS_NODE,nodeIds.get(0));
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "DmwSchemeEASEditPlugin_11", "imsc-dmw-platform"));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("忽略", "DmwSchemeEASEditPlugin_12", "imsc-dmw-platform"));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DmwSchemeEASEditPlugin_13", "imsc-dmw-platform"));
        this.getView().showConfirm(builder.toString(), "", options, null, new ConfirmCallBackListener(CALLBACK_RELY_CANCEL,this), btnNameMaps);

        return true;
    }
    /**
     * Adds the node's id, then recurses only into children whose ids are in selectedNodeIds, so an
     * unselected child stops the walk down its branch; a node with null children ends the
     * recursion.
     */
    private void nestGetUnCheckDatas(List<String> selectedNodeIds,Set<String> unCheckTree,TreeNode relyTreeNode) {
        unCheckTree.add(relyTreeNode.getId());
        List<TreeNode> children = relyTreeNode.getChildren();
        if (children == null){
            return;
        }
        for (TreeNode child : children) {
            if (selectedNodeIds.contains(child.getId())){
                this.nestGetUnCheckDatas(selectedNodeIds, unCheckTree, child);
            }
        }
    }

    /**
     * 依赖处理
     */
    private void doMigRelyDeal(Set<Long> idList, Map<Object, DynamicObject> migrationObjs, Set<String> relyDatas, Set<String> unCheckTree, StringBuilder builder) {
        // For each loaded object, every dependency not in idList marks the object for unchecking
        // and is passed to relyNestDeal, which also follows that dependency's own unselected
        // dependencies. One message line is added per object, with the trailing full-width comma
        // cut off: dependencies X and Y give relyName "X，Y，", and the line names "X，Y".
        for (DynamicObject mig : migrationObjs.values()) {
            DynamicObjectCollection easObjectRelies = mig.getDynamicObjectCollection("easobjectrelys");
            if (easObjectRelies == null || easObjectRelies.isEmpty()){
                continue;
            }
            StringBuilder relyName = new StringBuilder();
            for (DynamicObject rely : easObjectRelies) {
                DynamicObject baseData = rely.getDynamicObject("fbasedataid");
                if (baseData != null && !idList.contains((Long) baseData.getPkValue())){
                    unCheckTree.add(mig.getString("id"));
                    this.relyNestDeal(idList, relyDatas, relyName, baseData);
                }
            }
            // relyName stays empty when every unselected dependency fails the filter in
            // relyNestDeal. No line is then added for this object, even though it was already
            // marked for unchecking.
            if (relyName.length() > 0){
                String msg = String.format(ResManager.loadKDString("选择%1$s对象依赖%2$s对象，\n", "DmwSchemeEASEditPlugin_14", "imsc-dmw-platform"), mig.getString("name"), relyName.substring(0, relyName.length() - 1));
                builder.append(msg);
            }
        }
    }

    /**
     * Repeats passes over the loaded objects until a pass changes nothing. Any object with a
     * dependency that is no longer selected is removed from selectIds and from the map, so
     * removals cascade. For example, if C depends on A, A depends on B, and B is unchecked, A
     * drops out because B is missing, and C drops out in the same or the next pass once A is gone.
     * At most size + 1 passes run.
     */
    private void cancelMigRelyDeal(List<String> selectIds, Map<Object, DynamicObject> migrationObjs, Set<String> relyDatas,Set<String> unCheckTree, StringBuilder builder) {
        Collection<DynamicObject> migrationObj = migrationObjs.values();
        //循环第一层
        int size = migrationObj.size();
        boolean changed = true;
        int i = 0;
        while (changed && i <= size){
            i++;
            changed = false;
            Iterator<DynamicObject> iterator = migrationObj.iterator();
            while (iterator.hasNext()){
                DynamicObject mig = iterator.next();
                DynamicObjectCollection easobjectrelys = mig.getDynamicObjectCollection("easobjectrelys");
                if (easobjectrelys == null || easobjectrelys.isEmpty()) {
                    continue;
                }
                //循环依赖来判断
                for (DynamicObject rely : easobjectrelys) {
                    DynamicObject basedata = rely.getDynamicObject("fbasedataid");
                    if (!selectIds.contains(String.valueOf(basedata.getPkValue()))){
                        changed = true;
                        selectIds.remove(mig.getString("id"));
                        // Removing through the values iterator also removes the object from
                        // migrationObjs, so later passes skip it; the break keeps each object to
                        // one message.
                        iterator.remove();
                        unCheckTree.add(mig.getString("id"));
                        String msg = String.format(ResManager.loadKDString("%1$s对象依赖%2$s对象，\n", "DmwSchemeEASEditPlugin_6", "imsc-dmw-platform"), mig.getString("name"), basedata.getString("name"));
                        builder.append(msg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reloads the dependency with the QFilterUtils enable and audited filters plus its id; when
     * nothing matches, nothing is recorded. A found dependency is named and added to relyDatas,
     * and its own dependencies are followed when neither selected nor already in relyDatas, which
     * stops the recursion on cycles. For example, with A depending on B, B on C, and none
     * selected, the call for B records B and then C.
     */
    private void relyNestDeal(Set<Long> selectNodeIds, Set<String> relyDatas, StringBuilder relyName, DynamicObject basedata) {
        QFilter qFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter()).and("id", "=", basedata.getPkValue());
        DynamicObject relyObj = BusinessDataServiceHelper.loadSingleFromCache("dmw_migration_object_eas",
                "id,easobjectrelys,number,name", qFilter.toArray());
        if (relyObj != null){
            relyName.append(basedata.getString("name")).append('，');
            relyDatas.add(basedata.getString("id"));
            DynamicObjectCollection easObjectRelys = relyObj.getDynamicObjectCollection("easobjectrelys");
            if (easObjectRelys == null || easObjectRelys.isEmpty()){
                return;
            }
            for (DynamicObject rely : easObjectRelys) {
                DynamicObject base = rely.getDynamicObject("fbasedataid");
                if (!selectNodeIds.contains((Long) base.getPkValue()) && !relyDatas.contains(base.getString("id"))){
                    this.relyNestDeal(selectNodeIds, relyDatas, relyName, base);
                }
            }
        }

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        DmwSchemeTreeHelper helper = new DmwSchemeTreeHelper(this.getView());
        helper.search(searchText);
    }

    /**
     * Creates the shared helper on the first call and returns the same instance afterwards.
     */
    private DmwSchemeTreeHelper getSchemeTreeHelper() {
        if (this.schemeTreeHelper == null) {
            this.schemeTreeHelper = new DmwSchemeTreeHelper(this.getView());
        }

        return this.schemeTreeHelper;
    }

}
