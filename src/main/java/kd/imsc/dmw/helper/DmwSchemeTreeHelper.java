/*
 * Builds a tree of migration modules and migration objects in a form's tree view, and keeps the
 * form's entry grid in step with the nodes the user checks. initTree must run first: it queries
 * both entities, links them by parent id under a root node "0", and stores the tree as JSON in the
 * page cache under the tree control key. checkNodeByDmwObject, lockAllNode and search read that
 * JSON back instead of querying again. buildTreeEntityByNode turns checked node ids into grid
 * rows, adding and deleting rows against what is already there. The sort and sequence methods then
 * rewrite the execution and default sequence numbers of those rows.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;

public class DmwSchemeTreeHelper {

    /**
     * Used both as the tree control key and as the page-cache key that holds the tree JSON.
     */
    private static final String TREE_VIEWAP = "treeviewap";
    private static final String TREE_ENTRYENTITY = "treeentryentity";
    private static final String ID = "id";
    private static final String F_BASE_DATA_ID = "fbasedataid";
    private static final String PARENT_ID = "parentId";
    /**
     * Filled by initTree with the root id and every queried id; entries are only ever added, so
     * ids from earlier calls stay in the set.
     */
    private Set<String> nodeIds = new HashSet<>(16);
    private final static Log logger = LogFactory.getLog(DmwSchemeTreeHelper.class);
    private IFormView view;

    public DmwSchemeTreeHelper(IFormView view){
        this.view = view;
    }

    /**
     * 根据选择的迁移对象反选树
     *
     * @param nodeIds 数据ID集合
     */
    public void checkNodeByDmwObject(Collection<String> nodeIds, Collection<String> lockIds, String focusNode) {
        // The tree is rebuilt from the cached JSON, so initTree must have run on this page first;
        // disabling nodes changes only this copy, not the cache.
        TreeView treeView = this.getControl(TREE_VIEWAP);
        TreeNode rootNode = JSON.parseObject(getPageCache().get(TREE_VIEWAP), TreeNode.class);
        List<TreeNode> selectNodes = new ArrayList<>(16);
        // Ids that are no longer in the cached tree are skipped rather than failing.
        for (String id : nodeIds) {
            TreeNode node = rootNode.getTreeNode(id);
            //其他节点发生变化后原有节点不存在
            if (node == null) {
                continue;
            }
            selectNodes.add(node);
        }
        List<TreeNode> lockNodes = new ArrayList<>(16);
        for (String lockId : lockIds) {
            TreeNode node = rootNode.getTreeNode(lockId);
            //其他节点发生变化后锁定节点不存在
            if (node == null) {
                continue;
            }
            node.setDisabled(true);
            lockNodes.add(node);
        }
        // Locked nodes are sent to the view before checking, so they already show as disabled when
        // checked; with no focus node the root "0" is expanded.
        treeView.updateNodes(lockNodes);
        treeView.checkNodesWithoutChild(selectNodes);
        treeView.expand(focusNode == null ? rootNode.getId() : focusNode);
    }

    /**
     * 锁定所有节点
     */
    public void lockAllNode() {
        TreeView treeView = this.getControl(TREE_VIEWAP);
        TreeNode rootNode = JSON.parseObject(getPageCache().get(TREE_VIEWAP), TreeNode.class);
        List<TreeNode> lockNodes = new ArrayList<>(16);
        // Disables the root and every node below it, then pushes all of them to the view in one
        // update.
        setNodeLock(rootNode, lockNodes);
        treeView.updateNodes(lockNodes);
        treeView.expand(rootNode.getId());
    }

    /**
     * Depth-first and pre-order: a node is disabled and collected before its children, so the list
     * holds every node in the subtree.
     */
    private void setNodeLock(TreeNode treeNode, List<TreeNode> lockNodes) {
        treeNode.setDisabled(true);
        lockNodes.add(treeNode);
        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                setNodeLock(child, lockNodes);
            }
        }
    }

    /**
     * 查询树的数据
     */
    private DynamicObjectCollection queryDefaultDmwObject() {
        // 根据迁移场景查找数据
        String migrateModel = (String) getModel().getValue("migrationmodel");
        // The migration model is a multi-select value: "A" filters on issupportinit and "B" on
        // issupportall. When both are set, an object must support both to be listed.
        Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(migrateModel);
        QFilter enableQFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter());
        boolean isInit = mulcomboSet.contains("A");
        boolean isBusiness = mulcomboSet.contains("B");
        if (isInit && isBusiness) {
            enableQFilter.and("issupportinit", "=", true);
            enableQFilter.and("issupportall", "=", true);
        } else if (isInit) {
            enableQFilter.and("issupportinit", "=", true);
        } else if (isBusiness) {
            enableQFilter.and("issupportall", "=", true);
        } else {
            // With neither option the always-false condition 1 != 1 makes the object query return
            // no rows, so only modules reach the tree.
            enableQFilter.and("1", "!=", 1);
        }
        // Objects expose their group as parentid and modules their parent as parentid, so one
        // parentid column links both kinds in a single list.
        DynamicObjectCollection queryList =
            QueryServiceHelper.query("dmw_migration_object_eas", "id,name,number,group parentid,sortnum",
                enableQFilter.toArray());
        DynamicObjectCollection modelList =
            QueryServiceHelper.query("dmw_module_eas", "id,parent parentid,name,number,sortnum",
                QFilterUtils.getEnableQFilter().toArray());
        // Modules come first and objects are appended; initTree then sorts the merged list by
        // sortnum.
        modelList.addAll(queryList);
        return modelList;
    }

    public TreeView initTree() {
        TreeView tree = this.getControl(TREE_VIEWAP);
        tree.deleteAllNodes();
        DynamicObjectCollection modelList = queryDefaultDmwObject();
        // Sorting once here means every level of the tree keeps sortnum order, because
        // recursiveAddChild filters this same sorted list.
        List<DynamicObject> treeObjects =
            modelList.stream().sorted(Comparator.comparing(n -> n.getInt("sortnum"))).collect(Collectors.toList());
        String topId = "0";
        TreeNode rootNode = new TreeNode("", topId,
            ResManager.loadKDString("全部", "DmwSchemeTreeHelper_1", "imsc-dmw-platform", new Object[0]));
        nodeIds.add(topId);
        tree.addNode(rootNode);
        for (DynamicObject model : treeObjects) {
            Long parentId = model.getLong("parentid");
            nodeIds.add(model.getString("id"));
            // Only rows with no parent, null or 0, hang directly under the root; all other rows
            // are attached by recursion from their parent.
            if (!(parentId == null || parentId == 0L)) {
                continue;
            }
            TreeNode treeNode = new TreeNode(rootNode.getId(), model.getString("id"), model.getString("name"));
            // 递归查询子类
            recursiveAddChild(treeNode, treeObjects, model);
            rootNode.addChild(treeNode);
        }
        // The whole tree is cached as JSON so later calls can find nodes without another query.
        getPageCache().put(TREE_VIEWAP, JSONObject.toJSONString(rootNode));
        return tree;
    }

    /**
     * Matches children by comparing this row's id string with each row's parentid string. It scans
     * the full list once per node, so the cost grows with the square of the row count.
     */
    private void recursiveAddChild(TreeNode treeNode, List<DynamicObject> modelList, DynamicObject curObject) {
        String id = curObject.getString("id");
        List<DynamicObject> childrenAreas =
            modelList.stream().filter(n -> id.equals(n.getString("parentid"))).collect(Collectors.toList());
        for (DynamicObject childClass : childrenAreas) {
            List<TreeNode> children = new ArrayList<>(16);
            // Each child is built with its whole subtree before it is added to the parent, one
            // child per addChildren call.
            TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString("id"), childClass.getString("name"));
            recursiveAddChild(treeNodeTmp, modelList, childClass);
            children.add(treeNodeTmp);
            treeNode.addChildren(children);
        }
    }

    /**
     * 根据选中的树节点生成迁移对象序号页签
     *
     * @param nodeIds 树选中的节点id
     */
    public void buildTreeEntityByNode(List<String> nodeIds) {
        // Null or empty selection leaves the grid untouched; ids are expected to be numeric, since
        // Long.valueOf throws otherwise.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(nodeIds)) {
            return;
        }
        List<Long> nodeList = new ArrayList<>(16);
        nodeIds.forEach(n -> nodeList.add(Long.valueOf(n)));
        QFilter qFilter = new QFilter(ID, "in", nodeList);
        // 获取选中节点中迁移对象的ID集合
        List<Object> migObjIds =
            QueryServiceHelper.queryPrimaryKeys("dmw_migration_object_eas", qFilter.toArray(), "sortnum", -1);
        List<String> migObjIdList = migObjIds.stream().map(Object::toString).collect(Collectors.toList());
        // 获取当前页签的ID集合
        DynamicObjectCollection entryEntityOld = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        List<String> existIdList = this.getExistIds(entryEntityOld);
        List<String> addIdList = this.getAddIds(migObjIdList, existIdList);
        // The grid is diffed against the selection: ids checked but not yet present are added, and
        // ids present but no longer checked are deleted.
        List<String> subIdList = this.getSubIds(migObjIdList, existIdList);
        //先删除掉前面反选的行
        if (!subIdList.isEmpty()) {
            this.deleteRowsBySubIds(subIdList, entryEntityOld);
        }
        if (addIdList.isEmpty()) {
            // 如果没有需要添加的项，直接返回
            return;
        }
        // The row count is read before new rows are created, for the placeholder check below.
        int oldSize = entryEntityOld.size();
        // 批量创建新的行，并设置新行的值为addIdList中的项
        this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY, addIdList.size());
        // 在新行被添加到现有行的前面或后面？
        int index = this.getIndex(entryEntityOld);
        // No row held an object even though rows existed, so row 0 is a blank placeholder and is
        // removed before the new rows are filled.
        if (existIdList.isEmpty() && oldSize != 0) {
            // deleteDataRow
            getModel().deleteEntryRow(TREE_ENTRYENTITY, 0);
        }
        DynamicObjectCollection entryEntityNew = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        // 获取新增迁移对象，key为id，value为新增主键
        Map<String, Object> idMapping = this.getIdMappingMap(migObjIdList);
        // 获取编码序号Map
        Map<String, String> sortnumDefaultMap = this.getObjIdDefaultMap();
        // 批量设置行号数组
        int[] addRows = new int[addIdList.size()];
        // New rows are the last rows of the grid. Example: 5 rows after creating 2 means i runs
        // over rows 3 and 4, while j runs over addIdList 0 and 1.
        for (int i = entryEntityNew.size() - addIdList.size(), j = 0; j < addIdList.size(); i++, j++) {
            String id = addIdList.get(j);
            // 设置各个字段值与默认值
            entryEntityNew.get(i).set(ID, idMapping.get(id));
            getModel().setValue("migrateobject", id, i);
            getModel().setValue("sortnumexec", 0, i);
            // 设置默认序号值
            getModel().setValue("sortnumdefault", sortnumDefaultMap.get(id), i);
            addRows[j] = i;
        }
        // A non-zero index means a blank row sat after the first position, and the added rows are
        // then moved to the top of the grid.
        if (index != 0) {
            // 该属性用于批量设置某些指定的行移动到实体顶部
            getModel().setEntryRowTop(TREE_ENTRYENTITY, addRows);
        }
    }

    /**
     * 取出表中已存在的迁移对象ID，与迁移对象或迁移场景ID匹配
     * @param entryEntity 当前视图页签
     * @return
     */
    public List<String> getExistIds(DynamicObjectCollection entryEntity) {
        // Rows whose migrateobject is empty contribute nothing, so blank rows are invisible to the
        // diff.
        List<String> existIds = new ArrayList<>();
        for (DynamicObject item : entryEntity) {
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            if (migObj != null) {
                existIds.add(migObj.getString(ID));
            }
        }
        return existIds;
    }

    /**
     * 获取需要添加到entry中的新的项的ID列表
     *
     * @param migObjIdList 包含迁移对象ID的列表
     * @param existIdList 包含已存在于entryEntity中的迁移对象ID的列表
     */
    public List<String> getAddIds(List<String> migObjIdList, List<String> existIdList) {
        // Keeps the order of migObjIdList, which is sortnum order from the query; contains is a
        // linear scan per item.
        List<String> addIdList = new ArrayList<>();
        for (String item : migObjIdList) {
            if (!existIdList.contains(item)) {
                addIdList.add(item);
            }
        }
        return addIdList;
    }

    /**
     * 找出entryEntity(existIdList)中的迁移对象ID中，哪些项不再存在于migObjIdList中的迁移对象ID中，
     * 它们是需要从列表中移除的
     *
     * @param migObjIdList 包含迁移对象ID的列表
     * @param existIdList 包含已存在于entryEntity中的迁移对象ID的列表
     */
    public List<String> getSubIds(List<String> migObjIdList, List<String> existIdList) {
        // Keeps grid order; the result feeds deleteRowsBySubIds.
        List<String> subIdList = new ArrayList<>();
        for (String item : existIdList) {
            if (!migObjIdList.contains(item)) {
                subIdList.add(item);
            }
        }
        return subIdList;
    }

    /**
     * 在新添加的项添加到现有项的前面还是后面
     *
     * @param entryEntity 表数据体中的字段列表
     */
    public int getIndex(DynamicObjectCollection entryEntity) {
        // Returns the position of the first row with no migration object, or 0 when every row has
        // one; a blank first row also yields 0.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = entryEntity.get(i).getDynamicObject("migrateobject");
            if (item == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 找出表数据体中需要被删除的行
     *
     * @param subIdList    需要被删除的迁移对象ID列表
     * @param entryEntityOld 当前视图页签
     */
    public void deleteRowsBySubIds(List<String> subIdList, DynamicObjectCollection entryEntityOld) {
        // Row indexes are collected in grid order and removed through the model in one call.
        int[] subRows = new int[subIdList.size()];
        int index = 0;
        for (int i = 0; i < entryEntityOld.size(); i++) {
            DynamicObject item = entryEntityOld.get(i);
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            if (migObj != null && (subIdList.contains(migObj.getString(ID)))) {
                subRows[index++] = i;
            }
        }
        this.getModel().deleteEntryRows(TREE_ENTRYENTITY, subRows);
    }

    /**
     * 按执行序号排序
     *
     */
    public void sortByExecNum(DynamicObjectCollection entryEntity, MessageBoxResult result, IFormView view) {
        // Nothing happens unless the user confirmed with Yes or the grid is empty. Rows are sorted
        // by execution sequence ascending; the stream sort is stable, so equal values keep grid
        // order.
        if (MessageBoxResult.Yes.equals(result)) {
            if (entryEntity.isEmpty()) {
                return;
            }
            IDataModel model = view.getModel();
            List<DynamicObject> entryList =
                entryEntity.stream().sorted(Comparator.comparing(n -> n.getInt("sortnumexec"))).collect(Collectors.toList());
            this.assignmentEntry(model, entryList);
        }
    }

    /**
     * 默认序号排序
     *
     */
    public void sortByDefault(DynamicObjectCollection entryEntity, MessageBoxResult result, IFormView view) {
        if (MessageBoxResult.Yes.equals(result)) {
            if (entryEntity.isEmpty()) {
                return;
            }
            try {
                // Default sequences are compared as BigDecimal, so "1.010" sorts before "2.001"
                // numerically rather than as text.
                List<DynamicObject> entryList = entryEntity.stream()
                    .sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumdefault")))).collect(Collectors.toList());
                // Execution numbers are dense ranks: equal defaults share a rank, and each new
                // default adds 1. Example: "1.010", "1.010", "2.001" gives 1, 1, 2.
                entryList.get(0).set("sortnumexec", 1);
                for (int i = 1; i < entryList.size(); i++) {
                    DynamicObject entryNow = entryList.get(i);
                    DynamicObject entryPre = entryList.get(i - 1);
                    String numNow = entryNow.getString("sortnumdefault");
                    String numPre = entryPre.getString("sortnumdefault");
                    // Equality here is string equality, so "1.01" and "1.010" sort as equal but
                    // still get different ranks.
                    if (numNow.equals(numPre)) {
                        entryList.get(i).set("sortnumexec", entryPre.getInt("sortnumexec"));
                    } else {
                        entryList.get(i).set("sortnumexec", entryPre.getInt("sortnumexec") + 1);
                    }
                }
                IDataModel model = view.getModel();
                this.assignmentEntry(model, entryList);
            } catch (Exception e) {
                logger.error("默认顺序号有误", e);
            }
        }
    }

    /**
     * 给每个字段赋值
     *
     * @param model      数据模型
     * @param entryList  表数据体
     */
    public void assignmentEntry(IDataModel model, List<DynamicObject> entryList) {
        // deleteData
        model.deleteEntryData(TREE_ENTRYENTITY);
        model.batchCreateNewEntryRow(TREE_ENTRYENTITY, entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            model.setValue("migrateobject", entryList.get(i).get("migrateobject"), i);
            model.setValue("sortnumexec", entryList.get(i).get("sortnumexec"), i);
            model.setValue("sortnumdefault", entryList.get(i).get("sortnumdefault"), i);
        }
    }

    /**
     * 修改排序后，相应地修改其他迁移对象的执行序号
     * @param entryEntity 当前视图页签
     * @param selectRows 被选中的行的索引，当前视图中只取第一个被选中的行的索引，即selectRows[0]
     */
    public void updateSequence(DynamicObjectCollection entryEntity, int[] selectRows) {
        // With no selected row the user gets a tip and no values change.
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择行", "DmwSchemeTreeHelper_2", "imsc-dmw-platform", new Object[0]));
            return;
        }
        // 只取选中的第一行,用户修改该排序数
        int selectRow = selectRows[0];
        // 获取被修改排序数的行的执行序号
        int sortnumExec = entryEntity.get(selectRow).getInt("sortnumexec");
        // 遍历前面执行序号值与被修改行相等或后面执行序号值比被修改行大的行，即相关行，将其修改为原值+1
        for (int i = 0; i < entryEntity.size(); i++) {
            // Every other row whose execution number is at least the selected row's is raised by
            // 1; the selected row keeps its value. Example: selected 3, others 1, 3, 4 become 1,
            // 4, 5.
            if (i != selectRow) {
                DynamicObject item = entryEntity.get(i);
                int preSortnum = item.getInt("sortnumexec");
                if (preSortnum >= sortnumExec) {
                    // The value is set on the row object directly, not through model.setValue.
                    item.set("sortnumexec", preSortnum + 1);
                }
            }
        }
    }

    public Map<String, String> getObjIdDefaultMap() {
        // 存储迁移对象ID和其对应的序号
        Map<String, String> idSortnumMap = new HashMap<>(8);
        // 存储迁移场景编号和其对应的序号
        Map<String, String> schemeSortnumMap = new HashMap<>(8);
        // Loads all objects and all modules without a filter, and builds each object's default
        // sequence as module sortnum, a dot, and the object sortnum padded to three digits.
        DynamicObject[] migObjList = BusinessDataServiceHelper.load("dmw_migration_object_eas",
            "id,sortnum,group,number,name", new QFilter[] {});
        DynamicObject[] schemeList = BusinessDataServiceHelper.load("dmw_module_eas", "id,sortnum", new QFilter[] {});
        if (schemeList != null) {
            for (DynamicObject item : schemeList) {
                schemeSortnumMap.put(item.getString("id"), item.getString("sortnum"));
            }
        }
        if (migObjList != null) {
            for (DynamicObject item : migObjList) {
                // An object with no module, or whose module has a blank sortnum, raises an error
                // notification; each such object shows its own message.
                if (StringUtils.isBlank(item.getString("group.id")) || StringUtils.isBlank(schemeSortnumMap.get(item.getString("group.id")))) {
                    view.showErrorNotification(
                        ResManager.loadKDString("编码为%s的迁移对象找不到对应迁移模块，可能已被删除。", "DmwSchemeTreeHelper_4",
                            "imsc-dmw-platform", new Object[] {item.getString("number")}));
                    // Skips an object whose module is missing or has a blank sort number; the
                    // remaining objects are still handled.
                    continue;
                }
                // 迁移场景的编号
                StringBuilder schemeSortnum = new StringBuilder(schemeSortnumMap.get(item.getString("group.id")));
                // 迁移对象的编号
                StringBuilder objSortnum = new StringBuilder(item.getString("sortnum"));
                // Example: module sortnum "2" and object sortnum "5" give "2.005".
                StringBuilder sortnumDefault = schemeSortnum.append('.').append(this.getThreeDigit(objSortnum));
                idSortnumMap.put(item.getString(ID), sortnumDefault.toString());
            }
        }
        return idSortnumMap;
    }
    //左侧补零至3位
    public String getThreeDigit(StringBuilder objSortNum){
        // Changes the builder in place. "7" becomes "007" and "12" becomes "012"; empty or 3+
        // character values are returned unchanged.
        switch (objSortNum.length()) {
            case 1:
                objSortNum.insert(0, "00");
                break;
            case 2:
                objSortNum.insert(0, "0");
                break;
            default:
                break;
        }
        return objSortNum.toString();
    }

    /**
     * 设置树不可点击
     */
    public void setTreeDisabled (TreeNode rootNode) {
        // Recursively disables this node and all descendants on the object passed in; unlike
        // setNodeLock it does not push the nodes to the view.
        rootNode.setDisabled(true);
        List<TreeNode> children = rootNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children){
                setTreeDisabled(child);
            }
        }
    }

    private Map<String, Object> getIdMappingMap(List<String> migObjIdList) {
        Map<String, Object> idMappings = new HashMap<>(16);
        // One key is generated per list entry and paired by position; a repeated id keeps the key
        // of its last position.
        long[] ids = DB.genLongIds("t_dmw_scheme_eas_entry", migObjIdList.size());
        for (int i = 0; i < migObjIdList.size(); i++) {
            idMappings.put(migObjIdList.get(i), ids[i]);
        }
        return idMappings;
    }

    /**
     * ztree多选获取节点ID
     * @param treeNode 树
     * @param selectNode 选中的节点
     * @param list 选中节点及其父节点的集合
     */
    private void getSelectNode( List<TreeNode> treeNode,Set<String> selectNode, List<Map<String, Object>> list) {
        // Depth-first; it only descends into children of selected nodes, so a selected node under
        // an unselected parent is not collected.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(treeNode)) return;
        Iterator<TreeNode> iterator = treeNode.iterator();
        while (iterator.hasNext()) {
            TreeNode node = iterator.next();
            // 找到选中的节点则将其加入list中
            if (selectNode.contains(node.getId())) {
                list.add(buildNodeParam(node));
                // 循环遍历该节点的子节点
                this.getSelectNode(node.getChildren(),selectNode,list);
            }
        }
    }

    /**
     * Holds the node's id and its parent id under the keys id and parentId.
     */
    private Map<String, Object> buildNodeParam(TreeNode node) {
        Map<String, Object> map = new HashMap<>(16);
        map.put(ID, node.getId());
        map.put(PARENT_ID, node.getParentid());
        return map;
    }

    /**
     * ztree搜索功能
     * @param searchText 输入的字符串
     */
    public void search(String searchText){
        TreeNode rootNode = JSON.parseObject(getPageCache().get(TREE_VIEWAP), TreeNode.class);
        // The search state keys are prefixed with the page id; the tree JSON still comes from
        // view.getPageCache().
        IPageCache pageCache = this.view.getService(IPageCache.class);
        String searchNodesCacheKey = this.view.getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.view.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.view.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.view.getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before comparing, so the next call compares against this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        List<TreeNode> treeNodes;
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // The match list is rebuilt, with at most 100 matches, when the text differs from the
        // previous search or nothing is cached. Otherwise the cached list is reused so repeated
        // searches step through it.
        boolean search = oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache);
        if(search) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if(StringUtils.isBlank(searchNodesCache)){
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache ,TreeNode.class);
            }
        }
        // An empty result is searched again, cached with index 0, and reported as not found.
        if(treeNodes.isEmpty()){
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                "DmwSchemeTreeHelper_0", "imsc-dmw-platform", new Object[0]));
        } else{
            TreeView treeView = this.getControl(TREE_VIEWAP);
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cached index points at the match to show next. Example: with 3 matches an
                // index of 3 wraps to 0, focuses the first match and stores 1.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if(indexCache == treeNodes.size()){
                    indexCache = 0;
                }
                focusNode(treeView, rootNode, treeNodes.get(indexCache));
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                focusNode(treeView, rootNode, treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // Ancestors are expanded before the node is shown, focused and clicked, so it is visible
        // in the tree.
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recursing before expanding opens the outermost ancestor first; the walk stops at a blank
        // parent id, such as the root's empty parent, or at an id not found in the tree.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode p = rootNode.getTreeNode(parentid);
            if (p != null) {
                expandParents(treeView, rootNode, p);
                treeView.expand(parentid);
            }
        }
    }

    private IPageCache getPageCache() {
        return view.getPageCache();
    }

    private IDataModel getModel() {
        return view.getModel();
    }

    @SuppressWarnings("unchecked")
    private <T extends Control> T getControl(String value) {
        return (T) view.getControl(value);
    }

    /**
     * Returns the live set filled by initTree.
     */
    public Set<String> getNodeIds() {
        return nodeIds;
    }
}
