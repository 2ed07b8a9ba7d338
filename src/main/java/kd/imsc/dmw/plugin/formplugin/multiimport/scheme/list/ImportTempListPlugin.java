/*
 * Adds search-and-step navigation to a category tree list. Each search press queries the records
 * whose name contains the text and turns them into tree nodes through getSearchGroup and
 * getLocaleStringName. The match list, the text of the last press and a cursor are kept in the
 * page cache, keyed by page id, so repeated presses with the same text visit the matches one by
 * one. Before it selects a match, getParentGroupId collects ancestor ids from the match's long
 * number so the path can be expanded. initTree installs an empty root node.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 导入模板参试引入父界面插件
 * </p>
 *
 */
public class ImportTempListPlugin extends TemplateTreePlugin {

    /**
     * name 替换参数
     */
    public static final String TEXTFORMAT_NAME = "{name}";
    /**
     * code 替换参数
     */
    public static final String TEXTFORMAT_CODE = "{code}";
    public static final String OP_OPEN = "btn_open";

    /**
     * Handles one search press. State carried between presses lives in four page-cache entries:
     * the previous text, the match list, the working list and the index of the next match to show.
     * Each press shows the node at that index and moves the index on by one. Once the index
     * reaches the list size, the press shows "completed" and resets the index to 0. Example with
     * three matches: presses show nodes 0, 1 and 2, the fourth press reports completion, and the
     * fifth shows node 0 again.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // 获取正在查找的文本
        String searchText = evt.getText();
        ListShowParameter param = (ListShowParameter) this.getView()
                                                          .getFormShowParameter();
        String entity = param.getBillFormId();
        // Records of rgc_pkgresource are searched in the rgc_classification entity, so the nodes
        // and ancestors come from that entity.
        if ("rgc_pkgresource".equals(entity)) {
            entity = "rgc_classification";
        }
        IPageCache pageCache = this.getView()
                                   .getService(IPageCache.class);
        String searchNodesCacheKey = this.getView()
                                         .getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView()
                                        .getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView()
                                           .getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView()
                                         .getPageId() + "_searchIndex";
        // The previous text is read before it is overwritten on the next line, so the check below
        // compares against the last press.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        /*
         * 有三种情况查询时会重新查询出树节点
         * 1. 是第一次查询
         * 2. 之前保存的查询文本与新的查询文本不一致，说明需要重新查找
         * 3. 有查询文本，但匹配树节点却是空的，说明需要重新查找
         */
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            // A new or changed search re-queries and resets the cursor to 0, so the first press
            // with new text shows the first match.
            treeNodes = getSearchGroup(searchText, entity);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // Repeated presses prefer the working list and fall back to the stored match list when
            // the working list is blank.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // 没有查找到相关节点
        if (treeNodes.isEmpty()) {
            // 重新查询一次，防止数据变化
            treeNodes = getSearchGroup(searchText, entity);
            // 更新缓存
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView()
                    .showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "ImportTempListPlugin_0",
                            "imsc-dmw-platform", new Object[0]));
        } else {
            TreeView treeView = this.getTreeListView()
                                    .getTreeView();
            // 查找到的最后搜索记录
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cursor is kept as a string in the cache and parsed back to an int here.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    // 选中功能分类
                    String parentId = treeNode.getParentid();
                    // 展开功能节点
                    List<String> parentIds = new ArrayList<>();
                    // parentId为根则不进入查询
                    if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(parentId)) {
                        parentIds.add("0");
                    } else {
                        // For other nodes, the ids of all records named in the parent's long
                        // number are added to the empty list.
                        parentIds = getParentGroupId(parentId, parentIds, entity);
                    }
                    // With several ancestor ids, the list is walked from its end back to its
                    // start, showing each id and clicking it with the preceding element as the
                    // child. Example with three ids: i=3 clicks (ids[2], ids[1]), i=2 clicks
                    // (ids[1], ids[0]), and i=1 shows ids[0], then focuses and clicks the match.
                    if (parentIds.size() > 1) {
                        for (int i = parentIds.size(); i >= 1; i--) {
                            if (i == 1) {
                                treeView.showNode(parentIds.get(i - 1));
                                treeView.focusNode(treeNodes.get(indexCache));
                                // 点击对应节点
                                treeView.treeNodeClick(treeNodes.get(indexCache)
                                                               .getParentid(),
                                        treeNodes.get(indexCache)
                                                 .getId());
                                break;
                            }
                            treeView.showNode(parentIds.get(i - 1));
                            treeView.treeNodeClick(parentIds.get(i - 1), parentIds.get(i - 2));
                        }
                        indexCache = indexCache + 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    } else {
                        // With one ancestor, the match's own parent is expanded and the match is
                        // focused and clicked directly.
                        treeView.showNode(treeNodes.get(indexCache)
                                                   .getParentid());
                        treeView.focusNode(treeNodes.get(indexCache));
                        // 点击对应节点
                        treeView.treeNodeClick(treeNodes.get(indexCache)
                                                       .getParentid(),
                                treeNodes.get(indexCache)
                                         .getId());
                        indexCache = indexCache + 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    }
                } else {
                    // The cursor has passed the last match. The same cached list is kept, so the
                    // next press starts again at the first match.
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("已完成搜索", "ImportTempListPlugin_1",
                                    "imsc-dmw-platform", new Object[0]));
                    // 已完成一轮查找后再次开始查找，也需要更新缓存
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // There is no stored cursor, so the first match is shown. The cursor is stored as
                // 0, not 1.
                treeView.showNode(treeNodes.get(0)
                                           .getParentid());
                treeView.focusNode(treeNodes.get(0));
                // 点击对应节点
                treeView.treeNodeClick(treeNodes.get(0)
                                               .getParentid(),
                        treeNodes.get(0)
                                 .getId());
                // 首次成功找到搜索项，更新缓存
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The list actually used is written back as the working list for the next press.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 根据搜索文本获取功能集树
     *
     * @param searchText 搜索文本
     * @param entity     查询的实体标识
     * @return 功能集树集合
     */
    private List<TreeNode> getSearchGroup(String searchText, String entity) {
        // Matches the text anywhere in the name. A blank text therefore matches every name; rows
        // come back ordered by number.
        QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
        DynamicObjectCollection datas = QueryServiceHelper.query(entity, "id,number,name,parent,longnumber,isleaf",
                new QFilter[]{nameFilter}, "number");
        List<TreeNode> treeNodes = new ArrayList<>(datas.size());
        for (DynamicObject group : datas) {
            // Rows with id 0 are skipped and never become nodes.
            if (group.getLong("id") == 0L) {
                continue;
            }
            TreeNode treeNode = new TreeNode();
            treeNode.setId(group.getString("id"));
            Long parent = group.getLong("parent");
            // A parent value of 0 marks a top-level record. It is mapped to the fixed root id that
            // search() tests for.
            treeNode.setParentid(parent == 0L ? "8609760E-EF83-4775-A9FF-CCDEC7C0B689" : group.getString("parent"));
            treeNode.setLongNumber(group.getString("longnumber"));
            // An empty format makes getLocaleStringName use the plain name as the node text.
            treeNode = getLocaleStringName(group, "", treeNode);
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * 添加虚拟根节点
     */
    @Override
    protected void initTree() {
        // If createRootNode returns null, the tree model is left unchanged.
        TreeNode root = this.getTreeModel()
                            .createRootNode();
        if (root != null) {
            // The root starts with an empty child list and becomes the current node.
            root.setChildren(new ArrayList<>(0));
            this.getTreeModel()
                .setRoot(root);
            this.getTreeModel()
                .setCurrentNodeId(root.getId());
        }
    }

    /**
     * Builds the node text by replacing {name} and {code} in the format with the record's name and
     * number. Example: the format "{code} {name}" with number A01 and name Cash gives "A01 Cash".
     * A placeholder whose value is blank stays in the text as written. A blank format, or a result
     * that is blank, falls back to the name alone.
     */
    @Override
    protected TreeNode getLocaleStringName(DynamicObject group, String textFormat, TreeNode treeNode) {
        String name = group.getString("name");
        String number = group.getString("number");

        if (StringUtils.isBlank(name)) {
            name = group.getString("name");
        }

        String text = textFormat;
        if (StringUtils.isNotBlank(textFormat)) {
            if (textFormat.contains(TEXTFORMAT_NAME) && StringUtils.isNotBlank(name)) {
                text = org.apache.commons.lang.StringUtils.replace(text, TEXTFORMAT_NAME, name);
            }
            if (textFormat.contains(TEXTFORMAT_CODE) && StringUtils.isNotBlank(number)) {
                text = org.apache.commons.lang.StringUtils.replace(text, TEXTFORMAT_CODE, number);
            }
        }

        if (StringUtils.isBlank(text)) {
            treeNode.setText(name);
        } else {
            treeNode.setText(text);
        }
        return treeNode;
    }

    /**
     * 获得导入模版对应的上级功能分类id
     *
     * @param groupId    功能分类id
     * @param parentIds  功能分类id
     * @param entityName 分类实体标识
     */
    private List<String> getParentGroupId(String groupId, List<String> parentIds, String entityName) {
        // Long.valueOf throws NumberFormatException if groupId is not numeric.
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(groupId), entityName,
                "longnumber");
        // The delimiter defaults to "." unless the entity's parent property is a
        // ParentBasedataProp that defines its own.
        String longNumberDlm = ".";
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        DynamicProperty property = dataEntityType.getProperty("parent");
        if (property instanceof ParentBasedataProp) {
            longNumberDlm = ((ParentBasedataProp) property).getLongNumberDLM();
        }
        String longnumber = group.getString("longnumber");
        // 分隔符按普通文本处理
        String[] numbers = longnumber.split(Pattern.quote(longNumberDlm));
        // Loads every record whose number equals one of the segments. This includes the record
        // itself as well as its ancestors.
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(entityName, "id",
                new QFilter[]{new QFilter("number", "in", numbers)}, "level desc");
        for (DynamicObject parent : groups.values()) {
            String parentId = parent.getString("id");
            // Ids already in the list are skipped. The list passed in is changed in place and also
            // returned.
            if (parentIds.contains(parentId)) {
                continue;
            }
            parentIds.add(parentId);
        }
        return parentIds;
    }

    /**
     * 使用下面方法追加过滤条件
     */
    protected List<QFilter> addQFilters(List<QFilter> parentQFilters, QFilter... qFilter) {
        // Appends the filters in the given order to the caller's list and returns that same list.
        // A null varargs array would throw NullPointerException in the loop.
        for (QFilter qf : qFilter) {
            parentQFilters.add(qf);
        }
        return parentQFilters;
    }

}
