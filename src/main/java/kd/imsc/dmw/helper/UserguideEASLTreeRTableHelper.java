/*
 * Builds a catalog tree of modules and migration objects for a form, and refills a tree-style
 * entry grid from the tree nodes the user picked. initTree queries the enabled modules and the
 * migration objects chosen in a scheme, sorts them by sortnum and links them through parentid into
 * two trees. The pruned tree goes into the TreeView control, and the full tree is cached as JSON
 * in the page cache under the control key. The two buildTreeEntity methods clear an entry and
 * create one row per id that migObjIdFilter confirms as a migration object. They then fill those
 * rows in the order of the scheme or project entries, and all model, cache and control access goes
 * through the view passed to the constructor.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.QFilterUtils;

/**
 * 控制器对应Helper类
 * 用于辅助构造目录树结构和增量更新树形分录列表实体
 */

public class UserguideEASLTreeRTableHelper {
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String MIGRATE_OBJECT = "migrateobject";
    /**
     * Status codes returned by recursiveAddChildLeafLess: A means the node kept at least one
     * attached child, B means the node and its subtree are dropped, and C means the node itself is
     * a selected migration object.
     */
    private static final String ADD_NODE = "A";
    private static final String ADD_NONE = "B";
    private static final String ADD_PARENT = "C";
    private static final String SCHEME = "scheme";
    private static final String PARENT_ID = "parentid";
    /**
     * Supplies the data model, page cache and controls to every instance method.
     */
    private IFormView view;

    public UserguideEASLTreeRTableHelper(IFormView view) {
        this.view = view;
    }

    /**
     * 根据执行方案搜索判断已选择的对象，加到左侧树中进行显示
     *
     * @param scheme 执行方案
     * @param treeView 树控件标识
     * @return 树控件
     */
    public TreeView initTree(DynamicObject scheme, String treeView) {
        // Clearing the control first lets a second call show only the tree for the new scheme.
        TreeView tree = (TreeView) getControl(treeView);
        tree.deleteAllNodes();
        TreeNode rootNode = buildLeftTree(tree, scheme);
        // The cache holds the full tree (rootNode), while the control shows the pruned tree, so
        // readers of this cache entry see nodes that the control does not display.
        getPageCache().put(treeView, JSON.toJSONString(rootNode));
        return tree;
    }

    /**
     * 递归生成左侧树型结构
     */
    private TreeNode buildLeftTree(TreeView tree, DynamicObject scheme) {
        //查询所有目录
        DynamicObjectCollection migrateObjectList = queryMigrationObject(scheme);
        //有序集合
        List<DynamicObject> treeObjects = migrateObjectList.stream()
                .sorted(Comparator.comparing(n -> n.getInt("sortnum")))
                .collect(Collectors.toList());
        //根节点名称
        TreeNode rootNode = new TreeNode("", "0",
                ResManager.loadKDString("全部", "DmwSchemeTreeHelper_1", "imsc-dmw-platform"));
        //有数据的树形结构
        TreeNode rootNodeLeafLess= new TreeNode("", "0",
                ResManager.loadKDString("全部", "DmwSchemeTreeHelper_1", "imsc-dmw-platform"));
        // The pruned root is attached before its children are built; children added to it later
        // are expected to appear under it.
        tree.addNode(rootNodeLeafLess);
        List<Long> migrationObjList = queryMigrationObjectIds(scheme);
        for (DynamicObject model : treeObjects) {
            Long parentId = model.getLong(PARENT_ID);
            // Only rows with a null or zero parentid start a branch; deeper rows are reached
            // through the recursion.
            if (parentId != null && parentId != 0L) {
                continue;
            }
            TreeNode treeNode = new TreeNode(rootNode.getId(), model.getString(ID), model.getString("name"));
            //用于保持分类树的关联性，供分类树的树形结构显示
            recursiveAddChildLeaf(treeNode, treeObjects, model,migrationObjList);
            rootNode.addChild(treeNode);
            TreeNode treeNodeLeafLess = new TreeNode(rootNodeLeafLess.getId(), model.getString(ID),
                    model.getString("name"));
            //用于定制树控件中的树形展示效果
            recursiveAddChildLeafLess(treeNodeLeafLess,treeObjects,model,migrationObjList);
            // A top-level node is shown only when getChildren() is non-null after the recursion,
            // so a top-level module whose only children are selected objects does not appear.
            if (treeNodeLeafLess.getChildren() != null){
                rootNodeLeafLess.addChild(treeNodeLeafLess);
            }
        }
        return rootNode;
    }

    private List<Long> queryMigrationObjectIds(DynamicObject scheme) {
        //选择的迁移对象ID集合
        DynamicObjectCollection schemeEntry = scheme.getDynamicObjectCollection("treeentryentity");
        List<Long> selectMigrateIds = new ArrayList<Long>(8);
        for (DynamicObject obj : schemeEntry) {
            DynamicObject migrateObject = (DynamicObject)obj.get("migrateobject");
            if (migrateObject == null){
                continue;
            }
            // Assumes the primary key is a Long; other key types make this cast throw.
            selectMigrateIds.add((Long) migrateObject.getPkValue());
        }
        return selectMigrateIds;
    }

    /**
     * 查询选中的迁移对象及启用的模块
     * @param scheme 执行方案
     * @return DynamicObjectCollection
     */

    private DynamicObjectCollection queryMigrationObject(DynamicObject scheme) {
        List<Long> selectMigrateIds = queryMigrationObjectIds(scheme);
        // 仅查询选中的迁移对象数据
        QFilter selectMigrateObjFilter = new QFilter(ID, "in", selectMigrateIds);
        // The group field is aliased as parentid, so migration objects hang under their module
        // with the same column name that modules use for their parent.
        DynamicObjectCollection queryList = QueryServiceHelper.query("dmw_migration_object_eas",
                ID + ",name,number,group parentid,sortnum",
                new QFilter[]{selectMigrateObjFilter});
        DynamicObjectCollection modelList = QueryServiceHelper.query("dmw_module_eas",
                "id,parent parentid,name,number,sortnum",
                QFilterUtils.getEnableQFilter().toArray());
        // Modules come first and objects are appended; buildLeftTree re-sorts the combined list by
        // sortnum, so this order is not kept.
        modelList.addAll(queryList);
        return modelList;
    }

    /**
     * 根据业务需求生成自己定义的树形列表
     * @param treeNode  为保持完整的树型结构必须初始化结构用于挂载
     * @param migrateObjList 全部的迁移对象
     * @param migrateObj 当前节点对应的对象
     * @param selectedMigrateObjIdList 选择的迁移对象id集合
     * @return 节点处理状态
     */
    private String recursiveAddChildLeafLess(TreeNode treeNode, List<DynamicObject> migrateObjList,
                                             DynamicObject migrateObj,
                                             List<Long> selectedMigrateObjIdList) {
        String id = migrateObj.getString(ID);
        String status = ADD_NONE;

        // 判断当前节点是否存在子节点
        List<DynamicObject> childrenAreas = migrateObjList.stream()
                .filter(n -> id.equals(n.getString(PARENT_ID)))
                .collect(Collectors.toList());
        // A leaf that is not selected is dropped, and a selected node returns C at once without
        // examining its children.
        if (childrenAreas.isEmpty() && !selectedMigrateObjIdList.contains(migrateObj.get(ID))) {
            return ADD_NONE;
        } else if (selectedMigrateObjIdList.contains(migrateObj.get(ID))) {
            return ADD_PARENT;
        }

        for (DynamicObject childClass : childrenAreas) {
            List<TreeNode> children = new ArrayList<>(8);
            TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString(ID),
                    childClass.getString("name"));
            String childStatus = recursiveAddChildLeafLess(treeNodeTmp, migrateObjList, childClass,
                    selectedMigrateObjIdList);
            switch (childStatus){
                case ADD_NODE:
                    children.add(treeNodeTmp);
                    // The node is attached only when the child reports A; a child returning C only
                    // raises this node's status and is not attached. For example, with module T
                    // containing module M containing selected object O, O returns C, M returns A
                    // without children, and T gets M attached, so the control shows All > T > M.
                    treeNode.addChildren(children);
                    status = ADD_NODE;
                    break;
                case ADD_NONE:
                    break;
                case ADD_PARENT:
                    // There is no break, so control falls into the empty default.
                    status = ADD_NODE;
                default:
            }
        }
        // The status is ADD_NODE when any child was kept, and ADD_NONE only when every child was
        // dropped.
        return status;
    }

    /**
     * 支持分类树的树形结构显示
     */
    private boolean recursiveAddChildLeaf(TreeNode treeNode, List<DynamicObject> migrateObjList,
                                          DynamicObject migrateObj, List<Long> selectedMigrateObjIdList) {
        String id = migrateObj.getString(ID);

        // 判断当前节点是否存在子节点
        List<DynamicObject> childrenAreas = migrateObjList.stream()
                .filter(n -> id.equals(n.getString(PARENT_ID)))
                .collect(Collectors.toList());

        // Returns false only for an unselected leaf; any node with children returns true even if
        // none of them end up attached. As a result, in the full tree every module with at least
        // one child row is kept.
        if (childrenAreas.isEmpty() && !selectedMigrateObjIdList.contains(migrateObj.get(ID))) {
            return false;
        }

        for (DynamicObject childClass : childrenAreas) {
            List<TreeNode> children = new ArrayList<>(8);
            TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString(ID),
                    childClass.getString("name"));
            // Each kept child is attached through a fresh one-element list.
            if (recursiveAddChildLeaf(treeNodeTmp, migrateObjList, childClass, selectedMigrateObjIdList)) {
                children.add(treeNodeTmp);
                treeNode.addChildren(children);
            }
        }
        return true;
    }

    /**
     * @Description: 统计分录中已选择迁移对象的行数
     */
    public static int getMigrateObjNum(DynamicObjectCollection entryList) {
        // Counts the rows whose migrateobject reference is set; an empty collection gives 0.
        int size = 0;
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            if (entry.getDynamicObject(MIGRATE_OBJECT) != null) {
                size++;
            }
        }
        return size;
    }


    /**
     * @param treeEntryEntityKey 实体key
     * @Description: 由执行方案选择的迁移对象列表构造树形列表
     */
    public void buildTreeEntityFromMigrateObj(List<String> nodeIdStringList, String treeEntryEntityKey,
                                              String migrateObjectKey) {
        //获取选择的执行方案
        DynamicObject schemeData = (DynamicObject) getModel().getValue("migratescheme");
        // Nothing changes when no node is chosen or no scheme is set, so the existing entry rows
        // stay.
        if (nodeIdStringList == null || nodeIdStringList.isEmpty() || schemeData == null) {
            return;
        }
        // The scheme is reloaded by its primary key to get its treeentryentity rows.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeData.getPkValue(),
                "dmw_scheme_eas");
        DynamicObjectCollection schemeEntry = scheme.getDynamicObjectCollection("treeentryentity");
        List<Long> nodeIdLongList = new ArrayList<Long>(8);
        // Each node id must be numeric, or Long.valueOf throws NumberFormatException.
        nodeIdStringList.forEach(n -> nodeIdLongList.add(Long.valueOf(n)));
        //删除树形列表中的数据后重新初始化数据
        getModel().deleteEntryData(treeEntryEntityKey);
        List<Long> migObjIdList = migObjIdFilter(nodeIdLongList);
        // The row count comes from the ids confirmed as migration objects, while rows are filled
        // only for scheme entries whose object is among the chosen ids. If fewer entries match,
        // the trailing rows stay empty.
        getModel().batchCreateNewEntryRow(treeEntryEntityKey, migObjIdList.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeEntryEntityKey);
        int j = 0;
        for (int i = 0; i < schemeEntry.size(); i++) {
            DynamicObject entry = schemeEntry.get(i);
            DynamicObject migObj = entry.getDynamicObject(MIGRATE_OBJECT);
            if (migObj == null) {
                continue;
            }
            Long migObjId = (Long) migObj.getPkValue();
            if (nodeIdLongList.contains(migObjId)) {
                entryEntity.get(j).set("id", entry.getPkValue());
                entryEntity.get(j).set("seq", j + 1);
                String migrateModel = (String) getModel().getValue("migrationmodel");
                // Model B takes the object's allintegrattype and allschemeid, and model A takes
                // initintegrattype and initschemeid; any other value leaves both fields unset.
                if ("B".equals(migrateModel)) {
                    entryEntity.get(j).set("integrattype",
                            migObj.getString("allintegrattype"));
                    entryEntity.get(j).set(SCHEME, migObj.get("allschemeid"));
                } else if ("A".equals(migrateModel)) {
                    entryEntity.get(j).set("integrattype",
                            migObj.getString("initintegrattype"));
                    entryEntity.get(j).set(SCHEME, migObj.get("initschemeid"));
                }
                // The post-increment writes row j and then moves j to the next row, so j counts
                // only the matched entries.
                getModel().setValue(MIGRATE_OBJECT, entry.getDynamicObject(MIGRATE_OBJECT), j++);
            }
        }
        view.updateView(treeEntryEntityKey);
    }


    /**
     * @param treeEntryEntityKey 实体key
     * @Description: 由迁移对象手动新增或删除的方式刷新树形列表
     */
    public void buildTreeEntityFromMigrationProject(String treeViewAp, List<String> nodeIdStringList,
                                                    String treeEntryEntityKey, String migrateObjectKey) {
        if (nodeIdStringList == null || nodeIdStringList.isEmpty()) {
            return;
        }

        List<Long> nodeIdLongList = new ArrayList<Long>(8);
        nodeIdStringList.forEach(n -> nodeIdLongList.add(Long.valueOf(n)));

        // Only ids that exist as migration objects create rows, so module nodes chosen in the tree
        // are skipped.
        List<Long> migObjIdList = migObjIdFilter(nodeIdLongList);
        //获取当前迁移项目
        Long migrateProjectId = getCurrentMigrationProjectId();
        DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(migrateProjectId,
                "dmw_project_eas");
        //获取当前迁移项目下的所有迁移对象
        DynamicObjectCollection migrateExecEntrys = migrateProject.getDynamicObjectCollection("treeentryentity");

        getModel().deleteEntryData(treeEntryEntityKey);
        getModel().batchCreateNewEntryRow(treeEntryEntityKey, migObjIdList.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeEntryEntityKey);
        int i = 0;
        // Rows are filled in the order of the project's entries, not in the order of the chosen
        // nodes, and i advances only when an entry matches.
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            DynamicObject execMigrateObj = (DynamicObject) migrateExecEntry.get(MIGRATE_OBJECT);
            if (execMigrateObj == null) {
                continue;
            }
            Long migrateObjId = (Long) execMigrateObj.getPkValue();
            if (!migObjIdList.contains(migrateObjId)) {
                continue;
            }

            entryEntity.get(i).set("id", migrateExecEntry.getPkValue());
            entryEntity.get(i).set("seq", i + 1);
            getModel().setValue(migrateObjectKey, migrateObjId, i);
            // The treeviewap tree fills only integrattype and scheme. Every other tree fills the
            // execution columns: scheme type, start scheme, log, execution id as text, and status.
            if (treeViewAp.equals("treeviewap")) {
                getModel().setValue("integrattype",
                        migrateExecEntry.get("integrattype"), i);
                getModel().setValue(SCHEME,
                        migrateExecEntry.get("startscheme"), i);
                i++;
                continue;
            }
            getModel().setValue("schemetype",
                    migrateExecEntry.get("integrattype"), i);
            getModel().setValue("startscheme",
                    migrateExecEntry.get("startscheme"), i);
            getModel().setValue("migratelog",
                    migrateExecEntry.get("migratelog"), i);
            getModel().setValue("iscexcutionid",
                    migrateExecEntry.get("iscexcutionid").toString(), i);
            getModel().setValue("migratestatus",
                    migrateExecEntry.get("migratestatus"), i);
            i++;
        }
        view.updateView(treeEntryEntityKey);
    }

    /**
     * @param nodeList 树形列表节点数据集合
     * @Description: 从节点id中过滤出属于迁移对象的id
     */
    public List<Long> migObjIdFilter(List<Long> nodeList) {
        QFilter migrateIdFilter = new QFilter(ID, "in", nodeList);
        // The query keeps only the ids present in dmw_migration_object_eas, with -1 passed as the
        // last argument; the result order follows the query, not nodeList.
        List<Object> migObjIds = QueryServiceHelper.queryPrimaryKeys("dmw_migration_object_eas",
                migrateIdFilter.toArray(), null, -1);
        List<String> list = new ArrayList<String>(8);
        List<Long> migObjIdList = new ArrayList<>(8);
        // Keys come back as Object and are turned into Long by parsing their string form.
        migObjIds.forEach(n -> list.add(String.valueOf(n)));
        list.forEach(n -> migObjIdList.add(Long.valueOf(n)));
        return migObjIdList;
    }

    /**
     * @Description: 用于获取当前迁移项目id
     */
    public Long getCurrentMigrationProjectId() {
        String projectNumber = (String) getModel().getValue("projectnumber");
        QFilter migrateNumFilter = new QFilter(NUMBER, "=", projectNumber);
        DynamicObject migrateProject = QueryServiceHelper.queryOne("dmw_project_eas",
                ID,
                new QFilter[]{migrateNumFilter});
        // Returns null when no project has that number, including when projectnumber is empty.
        if (migrateProject == null) {
            return null;
        }
        return (Long) migrateProject.get(ID);
    }

    private IPageCache getPageCache() {
        return this.view.getPageCache();
    }

    private IDataModel getModel() {
        return this.view.getModel();
    }

    /**
     * This is an unchecked cast, so a control of another type fails at the caller's assignment
     * rather than here.
     */
    private <T extends Control> T getControl(String value) {
        return (T) this.view.getControl(value);
    }
}
