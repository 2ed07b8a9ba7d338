/*
 * Fills a data-migration guide form from a stored migration project or from a migration scheme,
 * and writes the form back to a project record on save. setProjectValue loads a dmw_project_eas
 * record and passes it to the range, check and execution builders. Each builder clears its entry
 * grid, adds rows, then refreshes the entry cache and the view. setCopyProjectValue builds the
 * same grids from the project's scheme instead, with freshly generated row ids and resolved
 * integration schemes. The page-cache keys "existProject" and "projectstatus" carry state between
 * calls: they are written when a project is loaded or saved, and read by saveProject. A migration
 * model of "A" selects the init integration type and scheme fields, while "B" selects the full
 * ones.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QFilterUtils;

/**
 * @Description 向导页迁移项目设值
 */
public class UserguideEASProjectHelper {

    /**
     * Used only by getEasOrgIds, to record a failure to parse an organization id.
     */
    private static final Log logger = LogFactory.getLog(UserguideEASProjectHelper.class);

    /**
     * With no "projectid" parameter the form is left untouched. When the id matches no project, an
     * error is shown and the method returns before "existProject" is written, so this call does
     * not turn a later save into an update.
     */
    public static void setProjectValue(IFormView view) {
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        IDataModel model = view.getModel();
        if (id != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "dmw_project_eas");
            // 项目不存在
            if (project == null) {
                view.showErrorNotification(ResManager.loadKDString("迁移项目不存在。", "UserguideEASProjectHelper_1",
                    "imsc-dmw-platform", new Object[0]));
                return;
            }
            // Because this id is recorded, isExistProject returns true and saveProject updates
            // this record instead of creating a new one.
            view.getPageCache().put("existProject", String.valueOf(id));
            // 设置向导头部
            String name = project.getString("name");
            String number = project.getString("number");
            model.setValue("projectnumber", number);
            model.setValue("projectname", name);
            model.setValue("migrationmodel", project.get("migrationmodel"));
            model.setValue("dblink", project.get("dblink"));
            model.setValue("confirmxhbackup", project.get("confirmxhbackup"));
            String easOrgIds = project.getString("easorgrange_tag");
            // easorgrange_tag holds the full comma list written by saveProject, such as
            // "101,102,". Java's split drops the trailing empty piece, so getEasOrgIds returns
            // [101, 102].
            model.setValue("easorgrangef7", getEasOrgIds(easOrgIds));
            model.setValue("migrateillustrate", project.get("migrateillustrate"));
            model.setValue("checktaskid", project.get("checktaskid"));
            model.setValue("exectaskid", project.get("exectaskid"));
            // 同步项目编码、项目名称到头部项目Lab下
            FormUtil.setLabValue(view, "projectnumlab", number);
            FormUtil.setLabValue(view, "projectnamelab", name);
            view.setVisible(Boolean.TRUE, new String[] {"projectinfoap"});
            String status = project.getString("projectstatus");
            // setProjectStatus also stores the status in the page cache, and getProjectStatus
            // hands it back when the project is saved.
            setProjectStatus(view, status);
            // 设置迁移范围
            setMigrateRangeData(view, project);           
            // 设置迁移检查数据
            setMigrateCheckData(view, project);         
            // 设置迁移执行数据
            setMigrateExecData(view, project);
        }
    }

    /**
     * Only the model, database link, scheme and organization range are copied from the source
     * project. All three grids are built from the scheme, so statuses, logs and check results
     * never carry over. "existProject" is not written, so a later save creates a new project.
     */
    public static void setCopyProjectValue(IFormView view) {
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        IDataModel model = view.getModel();
        if (id != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "dmw_project_eas");
            // 设置向导头部
            model.setValue("migrationmodel", project.get("migrationmodel"));
            model.setValue("dblink", project.get("dblink"));
            model.setValue("migratescheme", project.get("migratescheme"));
            String easOrgIds = project.getString("easorgrange_tag");
            model.setValue("easorgrangef7", getEasOrgIds(easOrgIds));
            // The stored scheme reference supplies only its primary key, which is used for a full
            // cached load of the scheme with its tree entry.
            DynamicObject schemeData = (DynamicObject) project.get("migratescheme");
            // 加载scheme内容
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeData.getPkValue(), "dmw_scheme_eas");
            // 设置迁移范围单据体
            DynamicObjectCollection schemeEntry = scheme.getDynamicObjectCollection("treeentryentity");
            // id关系映射
            Map<Long, Object> idMappingMap = getIdMappingMap(scheme.getDynamicObjectCollection("treeentryentity"), "t_dmw_project_eas_obj");
            // This reads the model value just copied from the source project, so the schemes
            // resolved below match the copied model.
            String migrateModel = (String) model.getValue("migrationmodel");
            // Maps each migration object's primary key to its integration scheme record for this
            // model. Both the range grid and the execution grid use this map.
            Map<Long, Object> iscObjMapping = getIscObjMapping(scheme.getDynamicObjectCollection("treeentryentity"), migrateModel);
            // 设置迁移范围
            migrateRangeView(schemeEntry, idMappingMap, iscObjMapping, view);
            // 设置检查项
            checkItemView(schemeEntry, view);
            // 设置开始迁移
            migrateExecView(schemeEntry, idMappingMap, iscObjMapping, view);         
            // Once the grids are filled, the guide switches to the first tab page.
            Tab tab = view.getControl("guidecontent");
            tab.activeTab("tabpageap1");
        }
    }

    /**
     * 设置方案迁移范围单据体
     * 
     * @param entryList
     * @param idMappingMap
     * @param iscObjMapping
     * @param view
     */
    public static void migrateRangeView(DynamicObjectCollection entryList, Map<Long, Object> idMappingMap,
        Map<Long, Object> iscObjMapping, IFormView view) {
        // Passes the scheme entries in "schemeSetValue" mode, so setMigRangeEntry builds rows from
        // the scheme.
        setMigRangeEntryByScheme(entryList, idMappingMap, iscObjMapping, view);
    }

    private static void setMigRangeEntryByScheme(DynamicObjectCollection schemeEntryList, Map<Long, Object> idMappingMap,
        Map<Long, Object> iscObjMapping, IFormView view) {
        setMigRangeEntry(view, schemeEntryList, idMappingMap, iscObjMapping, null, "schemeSetValue");
    }

    /**
     * Selects project mode, in which the saved range rows are restored with their original ids.
     */
    private static void setMigRangeEntryByProject(IFormView view, DynamicObject migrationProject) {
        setMigRangeEntry(view, null, null, null, migrationProject, "projectSetValue");
    }

    /**
     * The type string selects the source. Scheme mode needs a non-null schemeEntryList and project
     * mode a non-null migrationProject. If neither holds, the grid ends up empty but is still
     * refreshed. The existing rows are always deleted first, so repeated calls never pile up rows.
     */
    private static void setMigRangeEntry(IFormView view, DynamicObjectCollection schemeEntryList,
        Map<Long, Object> idMappingMap, Map<Long, Object> iscObjMapping, DynamicObject migrationProject, String type) {

        IDataModel model = view.getModel();
        model.deleteEntryData("treeentryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        if ("schemeSetValue".equals(type) && schemeEntryList != null) {
            // 从方案里取值
            for (int i = 0; i < schemeEntryList.size(); i++) {
                DynamicObject schemeEntry = schemeEntryList.get(i);
                DynamicObject migObj = schemeEntry.getDynamicObject("migrateobject");
                DynamicObject row = entryEntity.addNew();
                // The row id comes from getIdMappingMap, which assigns a newly generated id to
                // each scheme entry id. The new rows therefore never reuse the scheme's own ids.
                // An id missing from the map gives a null row id.
                row.set("id", idMappingMap.get(schemeEntry.getLong("id")));
                // seq is 1-based and follows the order of the scheme entries.
                row.set("seq", i + 1);
                row.set("migrateobject", schemeEntry.getDynamicObject("migrateobject"));
                // The model is read for each row from the header. "B" loads the scheme directly,
                // "A" takes it from the prebuilt map, and any other value leaves integrattype and
                // scheme unset on the row.
                String migrateModel = (String) model.getValue("migrationmodel");
                if ("B".equals(migrateModel)) {
                    String allType = migObj.getString("allintegrattype");
                    row.set("integrattype", allType);
                    // The full integration type string is used as the entity name for the load,
                    // and allschemeid is the key.
                    DynamicObject allScheme = BusinessDataServiceHelper.loadSingleFromCache(migObj.get("allschemeid"), allType);
                    row.set("scheme", allScheme);
                } else if ("A".equals(migrateModel)) {
                    String initType = migObj.getString("initintegrattype");
                    row.set("integrattype", initType);
                    // The lookup key is the migration object's primary key, the same key
                    // getIscObjMapping stores under.
                    row.set("scheme", iscObjMapping.get((Long)migObj.getPkValue()));
                }
            }
        } else if ("projectSetValue".equals(type) && migrationProject != null) {
            // 从项目重取值
            DynamicObjectCollection migrateEntrys = migrationProject.getDynamicObjectCollection("treeentryentity");
            // In project mode, the saved entry ids, area and module are copied as they are. Scheme
            // mode never sets area or module.
            if (!migrateEntrys.isEmpty()) {
                for (int i = 0; i < migrateEntrys.size(); i++) {
                    DynamicObject projectEntry = migrateEntrys.get(i);
                    DynamicObject row = entryEntity.addNew();
                    row.set("id", projectEntry.getPkValue());
                    row.set("seq", i + 1);
                    row.set("area", projectEntry.get("area"));
                    row.set("module", projectEntry.get("module"));
                    row.set("migrateobject", projectEntry.get("migrateobject"));
                    row.set("integrattype", projectEntry.get("integrattype"));
                    // The project entry's startscheme field fills this grid's scheme column.
                    row.set("scheme", projectEntry.get("startscheme"));
                }
            }
        }
        // The entry cache is updated before the view is refreshed, so the view shows the rows just
        // added.
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("treeentryentity");
    }

    /**
     * 设置检查项对应单据体
     * 
     * @param entryList 单据体内容
     * @param view 当前视图
     */
    public static void checkItemView(DynamicObjectCollection entryList, IFormView view) {

        // 通过迁移范围的表格，构建检查项的集合
        List<DynamicObject> hasMigObjs =
            entryList.stream().filter(n -> n.getDynamicObject("migrateobject") != null).map(n -> n.getDynamicObject("migrateobject"))
                .collect(Collectors.toList());
        // 构建检查项，设置入迁移的检查项入单据体的值
        List<Map<String, Object>> checkItemDatas = buildCheckItem(hasMigObjs, view);
        // When no scheme entry carries a migration object, or no enabled check item matches, this
        // returns before setMigCheckEntry. The check grid then keeps its previous rows instead of
        // being cleared.
        if (CollectionUtils.isEmpty(checkItemDatas))
            return;
        // 从检查项设置数据
        setMigCheckEntryByCheItem(view, checkItemDatas);

    }

    /**
     * Selects check-item mode, which builds new check rows from check item definitions.
     */
    private static void setMigCheckEntryByCheItem(IFormView view, List<Map<String, Object>> checkItemDatas) {
        setMigCheckEntry(view, checkItemDatas, null, "migCheckByCheckItem");
    }

    /**
     * Selects project mode, which restores saved check rows with their ids and results.
     */
    private static void setMigCheckEntryByProject(IFormView view, DynamicObject project) {
        setMigCheckEntry(view, null, project, "migCheckByProject");
    }

    /**
     * Follows the same clear, fill and refresh pattern as the range grid. "migCheckByCheckItem"
     * builds new rows from the maps made by buildCheckItem. "migCheckByProject" copies the
     * project's saved check entries, including status, detail and repair results.
     */
    private static void setMigCheckEntry(IFormView view, List<Map<String, Object>> checkItemDatas, DynamicObject project, String type) {
        IDataModel model = view.getModel();
        model.deleteEntryData("checktreeentryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("checktreeentryentity");
        if ("migCheckByCheckItem".equals(type) && checkItemDatas != null) {
            for (int i = 0; i < checkItemDatas.size(); i++) {
                DynamicObject row = entryEntity.addNew();
                row.set("seq", i + 1);
                Map<String, Object> checkItemData = checkItemDatas.get(i);
                // 增加检查项
                DynamicObject checkItem = (DynamicObject)checkItemData.get("checkitem");
                // A check item's own entry lists its repair options. The repair fields below are
                // set only when at least one option exists.
                DynamicObjectCollection itemEntryEntity = checkItem.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(itemEntryEntity)) {
                    // 获取默认修复明细
                    DynamicObject itemEntry = itemEntryEntity.stream().filter(n -> n.getBoolean("isdefaultrepair")).findFirst()
                        .orElseGet(() -> itemEntryEntity.get(0));
                    // The default option is the first one flagged isdefaultrepair, or else the
                    // first option. For options [X, Y flagged] Y is chosen; for [X, Y] with no
                    // flag X is chosen.
                    row.set("repairids", itemEntry.getPkValue());
                    row.set("checkrepairtype", itemEntry.get("checkrepairtype"));
                    row.set("repairillust", itemEntry.get("repairillust"));
                    String community = (String)itemEntry.get("community");
                    // The localized "view" text is shown only when a community value exists;
                    // otherwise the display column is empty.
                    String communityShow = StringUtils.isNotEmpty(community)
                        ? ResManager.loadKDString("查看", "UnitSameCheckPlugin_10", "imsc-dmw-platform", new Object[0]) : "";
                    row.set("community", community);
                    row.set("community_show", communityShow);
                    row.set("issupportrepair", itemEntry.getBoolean("issupportrepair"));
                    row.set("repairpage", itemEntry.getString("repairpage"));
                }
                // 是否必检
                Boolean mustCheck = (Boolean)checkItemData.get("mustcheck");
                // The value comes from the check item's isrequired field, stored under "mustcheck"
                // by buildCheckItem.
                row.set("mustcheck", mustCheck);
                // The display column holds the key "must" or "notmust" rather than the boolean.
                String must = mustCheck ? "must" : "notmust";
                row.set("mustcheck_show", must);
                row.set("migrateobjectcheck", checkItemData.get("migrateobjectcheck"));
                row.set("checkitem", checkItemData.get("checkitem"));
                // Every newly built check row starts with check status "A".
                row.set("checkstatus", "A");
            }
        } else if ("migCheckByProject".equals(type) && project != null) {
            // Each saved check entry becomes one row, and its primary key is kept so a reload
            // keeps the row identities.
            DynamicObjectCollection checkEntrys = project.getDynamicObjectCollection("checktreeentryentity");
            for (int i = 0; i < checkEntrys.size(); i++) {
                DynamicObject entry = checkEntrys.get(i);
                DynamicObject row = entryEntity.addNew();
                // Keeping the saved id lets later lookups such as setExecInformation line rows up
                // with the project entries.
                row.set("id", entry.getPkValue());
                row.set("seq", i + 1);
                // 增加检查项
                DynamicObject checkItem = entry.getDynamicObject("checkitem");
                row.set("checkitem", checkItem);
                if (checkItem != null) {
                    // In project mode, mustcheck is read again from the current check item rather
                    // than taken from the saved entry.
                    boolean mustCheck = checkItem.getBoolean("isrequired");
                    row.set("repairids", entry.get("repairids"));
                    row.set("mustcheck", mustCheck);
                    String must = mustCheck ? "must" : "notmust";
                    row.set("mustcheck_show", must);
                    // The migration object shown for the check comes from the check item, not from
                    // the saved entry.
                    DynamicObject obj = checkItem.getDynamicObject("migrationobject");
                    row.set("migrateobjectcheck", obj);
                    String community = (String)entry.get("community");
                    String communityShow = StringUtils.isNotEmpty(community)
                        ? ResManager.loadKDString("查看", "UnitSameCheckPlugin_10", "imsc-dmw-platform", new Object[0]) : "";
                    row.set("community_show", communityShow);
                    boolean supportOneClick = entry.getBoolean("issupportrepair");
                    String checkStatus = entry.getString("checkstatus");
                    row.set("issupportrepair", supportOneClick);
                    // A repair action is set only for rows with check status "C". It is one-click
                    // repair when issupportrepair is true and manual repair otherwise; rows in any
                    // other status get no repair column. checkstatus must be non-null here.
                    if (checkStatus.equals("C")) {
                        if (supportOneClick) {
                            row.set("repaircolumn_show", ResManager.loadKDString("一键修复", "UnitSameCheckPlugin_11", "imsc-dmw-platform", new Object[0]));
                            row.set("repaircolumn", "oneKeyRepair");
                        } else {
                            row.set("repaircolumn_show", ResManager.loadKDString("手工修复", "UnitSameCheckPlugin_12", "imsc-dmw-platform", new Object[0]));
                            row.set("repaircolumn", "handleRepair");
                        }
                    }
                }
                // 增加修复状态
                String repairStatus = (String)entry.get("repairstatus");
                row.set("repairstatus", repairStatus);
                // The repair-log link is shown only when a repair status was saved; an empty
                // status leaves the link unset. repairstatus must be non-null here.
                if (!repairStatus.isEmpty()) {
                    row.set("repairlog_show", ResManager.loadKDString("查看", "UnitSameCheckPlugin_10", "imsc-dmw-platform", new Object[0]));
                }
                // 增加检查日志状态
                row.set("checkstatus", entry.get("checkstatus"));
                // 增加文档信息页
                row.set("repairpage", entry.get("repairpage"));
                // The check detail and its _tag companion field are copied together so the two
                // stay paired.
                row.set("checkdetail", entry.get("checkdetail"));
                row.set("checkdetail_tag", entry.get("checkdetail_tag"));
                // 增加自动修复类型
                row.set("checkrepairtype", entry.get("checkrepairtype"));
                // 增加修复说明
                row.set("repairillust", entry.get("repairillust"));
            }
        }
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("checktreeentryentity");
    }

    /**
     * 构建检查项数据
     * 
     * @param hasMigObjs 迁移对象
     * @param view 当前视图
     * @return
     */
    public static List<Map<String, Object>> buildCheckItem(List<DynamicObject> hasMigObjs, IFormView view) {
        // An empty input returns an immutable empty list, and checkItemView treats that as nothing
        // to build.
        if (CollectionUtils.isEmpty(hasMigObjs))
            return Collections.emptyList();
        // 收集迁移范围涉及到的模块id和父id（用来获取领域）
        Map<Long, Long> moduleMapping = getMigrateModule(view);
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Object> migObjs = hasMigObjs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 防止为空的时候，查出不相关数据
        migObjs.add(BigDecimal.ZERO);
        // Only enabled check items whose migrationobject is among the collected primary keys are
        // loaded.
        QFilter qfilter = QFilterUtils.getEnableQFilter().and("migrationobject", "in", migObjs);
        Map<Object, DynamicObject> checkItems =
            BusinessDataServiceHelper.loadFromCache("dmw_checkitem_eas",
                "id,fnumber,migrationobject,migrationobject,isrequired,plugin,issupportall,issupportinit,"
                    + "entryentity,entryentity.isdefaultrepair," + "entryentity.checkrepairtype,"
                    + "entryentity.repairillust," + "entryentity.issupportrepair," + "entryentity.repairmethod,"
                    + "entryentity.repairplugin," + "entryentity.repairmicro," + "entryentity.repairpage," + "entryentity.community",
                qfilter.toArray(), "migrationobject");
        // One map is built per check item. setMigCheckEntry reads the keys "checkitem",
        // "mustcheck" and "migrateobjectcheck"; "modulecheck" and "areacheck" are also filled.
        for (DynamicObject check : checkItems.values()) {
            Map<String, Object> map = new HashMap<>(16);
            // 推带迁移范围字段
            DynamicObject migObj = check.getDynamicObject("migrationobject");
            if (migObj != null) {
                // The migration object's group is used as the module. Its area is looked up in the
                // module-to-parent map from getMigrateModule.
                DynamicObject moduleObj = migObj.getDynamicObject("group");
                map.put("modulecheck", moduleObj.getPkValue());
                map.put("areacheck", moduleMapping.get((Long)moduleObj.getPkValue()));
                map.put("migrateobjectcheck", migObj);
            }
            map.put("checkitem", check);
            map.put("mustcheck", check.get("isrequired"));
            list.add(map);
        }
        return list;
    }

    /**
     * 设置执行迁移的单据体
     *
     * @param entryList
     * @param idMappingMap
     * @param iscObjMapping
     * @param view
     */
    public static void migrateExecView(DynamicObjectCollection entryList, Map<Long, Object> idMappingMap,
        Map<Long, Object> iscObjMapping, IFormView view) {
        // An empty scheme entry list returns early, so the execution grid keeps its previous rows.
        if (CollectionUtils.isEmpty(entryList))
            return;
        // 设置执行迁移的单据体
        setMigTreeEntryByScheme(entryList, idMappingMap, iscObjMapping, view);
    }

    /**
     * Selects scheme mode, in which every migration row starts in status "A" with a scheme from
     * the mapping.
     */
    private static void setMigTreeEntryByScheme(DynamicObjectCollection entryList, Map<Long, Object> idMappingMap,
        Map<Long, Object> iscObjMapping, IFormView view) {
        setMigTreeEntry(entryList, idMappingMap, iscObjMapping, view, null, "setMigTreeByScheme");
    }

    /**
     * Selects project mode, which restores saved status, log and execution id for each row.
     */
    private static void setMigTreeEntryByProject(IFormView view, DynamicObject migrationObject) {
        setMigTreeEntry(null, null, null, view, migrationObject, "setMigTreeByProject");
    }

    /**
     * Uses the same clear, fill and refresh pattern and the same type-string switch as the range
     * and check grids, each mode guarded by its own non-null source.
     */
    private static void setMigTreeEntry(DynamicObjectCollection entryList, Map<Long, Object> idMappingMap,
        Map<Long, Object> iscObjMapping, IFormView view, DynamicObject migrationObject, String type) {
        IDataModel model = view.getModel();
        model.deleteEntryData("migtreeentryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("migtreeentryentity");

        if ("setMigTreeByScheme".equals(type) && entryList != null) {
            for (int i = 0; i < entryList.size(); i++) {
                DynamicObject row = entryEntity.addNew();
                DynamicObject entry = entryList.get(i);
                DynamicObject migObj = entry.getDynamicObject("migrateobject");
                // The same idMappingMap is used for the range grid, so a scheme entry gets the
                // same new id in both grids. saveProject later stores these ids on the project's
                // tree entries.
                row.set("id", idMappingMap.get(entry.getLong("id")));
                row.set("seq", i + 1);
                row.set("migrateobjectexec", migObj);
                // Every row built from a scheme starts with migration status "A".
                row.set("migratestatus", "A");
                // Both branches take the start scheme from iscObjMapping, which was built for this
                // same model. Only "B" uses the full integration type; any other value, null
                // included, uses the init type.
                String migrateModel = (String) model.getValue("migrationmodel");
                if ("B".equals(migrateModel)) {
                    row.set("schemetype", migObj.getString("allintegrattype"));
                    row.set("startscheme", iscObjMapping.get(((Long)migObj.getPkValue())));
                } else {
                    row.set("schemetype", migObj.getString("initintegrattype"));
                    row.set("startscheme", iscObjMapping.get(((Long)migObj.getPkValue())));
                }
            }
        } else if ("setMigTreeByProject".equals(type) && migrationObject != null) {
            // The saved status, log and execution id are copied so migration progress is still
            // there after a reload.
            DynamicObjectCollection migrateEntryList = migrationObject.getDynamicObjectCollection("treeentryentity");

            model.deleteEntryData("migtreeentryentity");
            for (int i = 0; i < migrateEntryList.size(); i++) {
                DynamicObject entry = migrateEntryList.get(i);
                DynamicObject row = entryEntity.addNew();
                row.set("id", entry.getPkValue());
                row.set("seq", i + 1);
                row.set("areaexec", entry.get("area"));
                row.set("moduleexec", entry.get("module"));
                row.set("migrateobjectexec", entry.get("migrateobject"));
                row.set("schemetype", entry.get("integrattype"));
                row.set("startscheme", entry.get("startscheme"));
                row.set("migratestatus", entry.get("migratestatus"));
                row.set("migratelog", entry.get("migratelog"));
                // The execution id is kept so setEntryMigrateDetail and updateMigrateExecData can
                // later fetch row counts for this row.
                row.set("iscexcutionid", entry.get("iscexcutionid"));
            }
        }

        view.getModel().updateEntryCache(entryEntity);
        view.updateView("migtreeentryentity");
    }

    /**
     * 设置执行迁移项目内容
     *
     * @param view
     * @param migrationObject
     */
    public static void setMigrateExecData(IFormView view, DynamicObject migrationObject) {
        // The grid is rebuilt only when the project has entries. The detail counts are then
        // written by row index. This relies on setMigTreeEntry adding rows in the same order as
        // the project entries.
        DynamicObjectCollection migrateEntryList = migrationObject.getDynamicObjectCollection("treeentryentity");
        if (!migrateEntryList.isEmpty()) {
            setMigTreeEntryByProject(view, migrationObject);
        }
        setEntryMigrateDetail(migrateEntryList, view.getModel());
        view.updateView("migtreeentryentity");
    }

    /**
     * Counts are fetched in one query for all entries, and each detail text is written to the grid
     * row at the same index as its project entry.
     */
    private static void setEntryMigrateDetail(DynamicObjectCollection migrateEntryList, IDataModel model) {
        List<Long> excutionIds = new ArrayList<>();
        for (DynamicObject e : migrateEntryList) {
            // Only entries with integration type "isc_data_copy_trigger" add their execution id to
            // the query, each parsed as a long.
            if ("isc_data_copy_trigger".equals(e.get("integrattype"))) {
                String idStr = (String)e.get("iscexcutionid");
                if (StringUtils.isNotBlank(idStr)) {
                    excutionIds.add(Long.parseLong(idStr));
                }
            }
        }
        QFilter filter = new QFilter("id", "in", excutionIds);
        DynamicObjectCollection excutions = QueryServiceHelper.query("isc_data_copy_execution",
            "id, total_count, success_count, failed_count, ignored_count", filter.toArray());
        Map<Object, DynamicObject> excutionMap = new HashMap<>(excutions.size());
        for (DynamicObject excution : excutions) {
            // Results are keyed by the string form of the id, so they can be matched against the
            // string stored in iscexcutionid.
            excutionMap.put(excution.getString("id"), excution);
        }
        for (int i = 0; i < migrateEntryList.size(); i++) {
            DynamicObject entry = migrateEntryList.get(i);
            // Every entry with a non-blank execution id gets a detail value, whatever its type. An
            // id not found in the results gives an empty string.
            String excutionId = (String)entry.get("iscexcutionid");
            if (StringUtils.isNotBlank(excutionId)) {
                DynamicObject excution = excutionMap.get(excutionId);
                String dataExecLog = "";
                if (excution != null) {
                    int total = excution.getInt("total_count");
                    int success = excution.getInt("success_count");
                    int failed = excution.getInt("failed_count");
                    int ignored = excution.getInt("ignored_count");
                    // For total 100, success 95, failed 3 and ignored 2, the localized template
                    // gives "共100行，成功95行，失败3行，忽略2行".
                    dataExecLog = String.format(
                        ResManager.loadKDString("共%1$d行，成功%2$d行，失败%3$d行，忽略%4$d行",
                        "UserguideEASProjectHelper_0", "imsc-dmw-platform", new Object[0]), total, success, failed, ignored);
                }
                model.setValue("migratedeatil", dataExecLog, i);
            }
        }
    }

    /**
     * 定时刷新日志及迁移状态
     *
     * @param view
     * @param project
     */
    public static void updateMigrateExecData(IFormView view, DynamicObject project) {
        // Meant for periodic refresh. It updates only log, execution id and status, and matches
        // grid rows to project entries by migration object primary key, not by position. Nothing
        // happens when the project has no entries.
        DynamicObjectCollection migrateEntryList = project.getDynamicObjectCollection("treeentryentity");
        if (!migrateEntryList.isEmpty()) {
            Map<Long, DynamicObject> entryMap = new HashMap<>(16);
            for (DynamicObject entry : migrateEntryList) {
                DynamicObject migObj = entry.getDynamicObject("migrateobject");
                // There is one map entry per migration object; if two entries share an object, the
                // later entry wins.
                entryMap.put(((Long)migObj.getPkValue()), entry);
            }

            IDataModel model = view.getModel();
            DynamicObjectCollection migTreeEntry = model.getEntryEntity("migtreeentryentity");

            // Detail counts are written by row index before the loop below refreshes the matched
            // cells.
            setEntryMigrateDetail(migrateEntryList, model);

            for (int i = 0; i < migTreeEntry.size(); i++) {
                DynamicObject migRow = migTreeEntry.get(i);
                DynamicObject migObExec = migRow.getDynamicObject("migrateobjectexec");
                Object migrateStatus = migRow.getString("migratestatus");
                DynamicObject execObj = migRow.getDynamicObject("migrateobjectexec");
                // Rows with no migration object or with status "C" are skipped, so their log and
                // status are not overwritten.
                if (migObExec != null && !"C".equals(migrateStatus)) {
                    DynamicObject projectEntry = entryMap.get((Long)execObj.getPkValue());
                    model.setValue("migratelog", projectEntry.get("migratelog"), i);
                    model.setValue("iscexcutionid", projectEntry.get("iscexcutionid"), i);
                    model.setValue("migratestatus", projectEntry.get("migratestatus"), i);
                    // Each changed cell is refreshed one by one, including the detail column
                    // written by setEntryMigrateDetail.
                    view.updateView("migratelog", i);
                    view.updateView("iscexcutionid", i);
                    view.updateView("migratestatus", i);
                    view.updateView("migratedeatil", i);
                }
            }
        }
    }

    /**
     * 设置钩子hook的对勾或者错号（目前支持全量和初始化）
     *
     * @param view
     */
    public static void setHookVisible(IFormView view) {
        // A null model hides both images. "A" shows only the init image, and any other value shows
        // only the full-migration image.
        IDataModel model = view.getModel();
        String migrationModel = (String) model.getValue("migrationmodel");
        if (migrationModel == null) {
            view.setVisible(Boolean.FALSE, new String[] {"initimg"});
            view.setVisible(Boolean.FALSE, new String[] {"allimg"});
        } else if (migrationModel.equals("A")) {
            view.setVisible(Boolean.TRUE, new String[] {"initimg"});
            view.setVisible(Boolean.FALSE, new String[] {"allimg"});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {"initimg"});
            view.setVisible(Boolean.TRUE, new String[] {"allimg"});
        }
    }

    /**
     * 设置迁移检查
     * 
     * @param view
     * @param project
     */
    public static void setMigrateCheckData(IFormView view, DynamicObject project) {
        // checktaskid is written here as well as in setProjectValue, so this method can also be
        // called on its own before the check grid is restored.
        IDataModel model = view.getModel();
        model.setValue("checktaskid", project.get("checktaskid"));
        // 设置检查项执行单据体
        setMigCheckEntryByProject(view, project);
    }

    /**
     * 设置社区链接
     *
     * @param checkEntry
     * @param community
     */
    public static void setCommunity(DynamicObject checkEntry, String community) {
        // community must be non-null. An empty string clears the display text, and any other value
        // shows the localized "view" text.
        checkEntry.set("community", community);
        if (!community.isEmpty()) {
            checkEntry.set("community_show", ResManager.loadKDString("查看", "UnitSameCheckPlugin_10", "imsc-dmw-platform", new Object[0]));
        } else {
            checkEntry.set("community_show", "");
        }
    }

    /**
     * 设置自动修复，分为支持一键修复和不支持一键修复
     *
     * @param checkEntry
     * @param supportOneClick
     * @param checkStatus
     * @param repairPage
     */
    public static void setRepairColumn(DynamicObject checkEntry, boolean supportOneClick, String checkStatus, String repairPage) {
        /**
         * 如果支持一键修复，链接为一键修复，否则取手工修复文档链接
         */
        if (supportOneClick) {
            // With one-click support, the repair link appears only for status "C". Without it, a
            // repair page sets a manual link for "C" and stores the page; no page clears both
            // columns. For example, no one-click, status "B" and a page given leaves repaircolumn
            // untouched, stores the page and sets issupportrepair false. checkStatus must be
            // non-null.
            if (checkStatus.equals("C")) {
                checkEntry.set("repaircolumn_show", ResManager.loadKDString("一键修复", "UnitSameCheckPlugin_11", "imsc-dmw-platform", new Object[0]));
                checkEntry.set("repaircolumn", "oneKeyRepair");
            }
            checkEntry.set("issupportrepair", Boolean.TRUE);
        } else {
            // repairPage must be non-null here, because isEmpty is called on it directly.
            if (!repairPage.isEmpty()) {
                if (checkStatus.equals("C")) {
                    checkEntry.set("repaircolumn_show", ResManager.loadKDString("手工修复", "UnitSameCheckPlugin_12", "imsc-dmw-platform", new Object[0]));
                    checkEntry.set("repaircolumn", "handleRepair");
                }
                checkEntry.set("repairpage", repairPage);
                checkEntry.set("issupportrepair", Boolean.FALSE);
            } else {
                checkEntry.set("repaircolumn_show", "");
                checkEntry.set("repaircolumn", "");
                checkEntry.set("issupportrepair", Boolean.FALSE);
            }
        }
    }

    /**
     * 从缓存拿模块和领域的关系
     * 
     * @param view
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Long> getMigrateModule(IFormView view) {
        // Returns a map from module id to parent id. The first call on a page queries the enabled
        // dmw_module_eas records and caches them as JSON under the entity name; later calls on the
        // same page parse that JSON instead of querying.
        String moduleMappingJson = view.getPageCache().get("dmw_module_eas");
        Map<Long, Long> moduleMapping = new HashMap<>(16);
        if (moduleMappingJson != null) {
            moduleMapping = JSONObject.parseObject(moduleMappingJson, Map.class);
        } else {
            DynamicObjectCollection query =
                QueryServiceHelper.query("dmw_module_eas", "id,parent", QFilterUtils.getEnableQFilter().toArray());
            for (DynamicObject dynamicObject : query) {
                moduleMapping.put(dynamicObject.getLong("id"), dynamicObject.getLong("parent"));
            }
            String modulaMappingText = JSONObject.toJSONString(moduleMapping);
            view.getPageCache().put("dmw_module_eas", modulaMappingText);
        }
        return moduleMapping;
    }

    /**
     * 设置迁移范围的单据头和单据体
     * 
     * @param view
     * @param migrationProject
     */
    private static void setMigrateRangeData(IFormView view, DynamicObject migrationProject) {
        // Restores the range header fields (begin date, period year and month, and scheme), then
        // rebuilds the range grid from the project.
        IDataModel model = view.getModel();
        model.setValue("begindate", migrationProject.get("begindate"));
        model.setValue("beginperiodyear", migrationProject.get("beginperiodyear"));
        model.setValue("beginperiodmonth", migrationProject.get("beginperiodmonth"));
        model.initValue("migratescheme", migrationProject.get("migratescheme"));
        setMigRangeEntryByProject(view, migrationProject);
    }

    /**
     * 设置项目状态
     * 
     * @param view
     * @param status
     */
    public static void setProjectStatus(IFormView view, String status) {
        // Every action button is hidden and both background panels are disabled first. Then only
        // the buttons for this status are shown again: check buttons only on tabpageap3, migration
        // buttons only on tabpageap4. An unknown status hides everything and is still cached.
        Label checkStatusLabel = view.getControl("checkstatuslab");
        Label execStatusLabel = view.getControl("execstatuslab");

        view.setVisible(Boolean.FALSE, new String[] {"startcheck", "retrycheck", "interruptcheck", "checkbackground", "startmigrate",
            "interruptmigrate", "retrymigrate", "completeimage"});
        view.setEnable(Boolean.FALSE, new String[] {"checkbackground", "migratebackground"});
        // 判断当前tab
        Tab tab = view.getControl("guidecontent");
        // Buttons depend on both the status and the tab now open, so calling this after a tab
        // switch shows the right controls.
        String nowTab = tab.getCurrentTab();
        switch (status) {
            case "A":
                // 未开始
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("未开始", "UserguideEASProjectHelper_2",
                    "imsc-dmw-platform", new Object[0]), "#B2B2B2", "white");
                checkStatusLabel.setText(ResManager.loadKDString("未开始", "UserguideEASProjectHelper_2",
                        "imsc-dmw-platform", new Object[0]));
                if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE, new String[] {"startcheck", "checkbackground"});
                }
                break;
            case "B":
                // 检查中
                if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE, new String[] {"checkbackground", "interruptcheck"});
                    view.setEnable(Boolean.TRUE, new String[] {"checkbackground"});
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("检查中", "UserguideEASProjectHelper_3",
                    "imsc-dmw-platform", new Object[0]), "#276FF5", "white");
                checkStatusLabel.setText(ResManager.loadKDString("检查中", "UserguideEASProjectHelper_3",
                        "imsc-dmw-platform", new Object[0]));
                break;
            case "C":
                // 检查失败
                if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE, new String[] {"retrycheck", "checkbackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("未通过", "UserguideEASProjectHelper_11",
                    "imsc-dmw-platform", new Object[0]), "#FB2323", "white");
                checkStatusLabel.setText(ResManager.loadKDString("未通过", "UserguideEASProjectHelper_11",
                    "imsc-dmw-platform", new Object[0]));
                break;
            case "D":
                // On a passed check, start-check is shown but disabled, so the check cannot be
                // started again from this tab.
                if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE, new String[] {"startcheck", "checkbackground"});
                    view.setEnable(Boolean.FALSE, new String[] {"startcheck"});
                }
                // 检查通过
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("检查通过", "UserguideEASProjectHelper_5",
                    "imsc-dmw-platform", new Object[0]), "#1BA854", "white");
                checkStatusLabel.setText(ResManager.loadKDString("检查通过", "UserguideEASProjectHelper_5",
                        "imsc-dmw-platform", new Object[0]));
                break;
            case "E":
                // 迁移中
                if (nowTab.equals("tabpageap4")) {
                    view.setEnable(Boolean.TRUE, new String[] {"migratebackground"});
                    view.setVisible(Boolean.TRUE, new String[] {"interruptmigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移中", "UserguideEASProjectHelper_6",
                    "imsc-dmw-platform", new Object[0]), "#276FF5", "white");
                // 同步项目状态到迁移执行组件中
                execStatusLabel.setText(ResManager.loadKDString("迁移中", "UserguideEASProjectHelper_6",
                "imsc-dmw-platform", new Object[0]));
                break;
            case "F":
                // 迁移失败
                if (nowTab.equals("tabpageap4")) {
                    view.setVisible(Boolean.TRUE, new String[] {"retrymigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移失败", "UserguideEASProjectHelper_7",
                    "imsc-dmw-platform", new Object[0]), "#FB2323", "white");
                // 同步项目状态到迁移执行组件中
                execStatusLabel.setText(ResManager.loadKDString("迁移失败", "UserguideEASProjectHelper_7",
                    "imsc-dmw-platform", new Object[0]));
                break;
            case "G":
                // 迁移完成
                if (nowTab.equals("tabpageap4")) {
                    // When migration is complete, start-migrate is shown but disabled. The
                    // completion image below is shown whatever tab is open.
                    view.setEnable(Boolean.FALSE, new String[] {"startmigrate"});
                    view.setVisible(Boolean.TRUE, new String[] {"startmigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移完成", "UserguideEASProjectHelper_8",
                    "imsc-dmw-platform", new Object[0]), "#1BA854", "white");
                // 同步项目状态到迁移执行组件中
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "UserguideEASProjectHelper_8",
                    "imsc-dmw-platform", new Object[0]));
                view.setVisible(Boolean.TRUE, new String[] {"completeimage"});
                break;
            case "H":
                // 迁移部分完成
                if (nowTab.equals("tabpageap4")) {
                    view.setVisible(Boolean.TRUE, new String[] {"retrymigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移部分完成", "UserguideEASProjectHelper_9",
                    "imsc-dmw-platform", new Object[0]), "#FF991C", "white");
                // 同步项目状态到迁移执行组件中
                execStatusLabel.setText(ResManager.loadKDString("迁移部分完成", "UserguideEASProjectHelper_9",
                    "imsc-dmw-platform", new Object[0]));
                break;
            default:
                break;
        }
        // The status is cached so that getProjectStatus returns it and saveProject writes it back.
        view.getPageCache().put("projectstatus", status);
        // Refreshes the header panel so the updated status label and buttons are shown.
        view.updateView("flexpanelap191");
    }

    /**
     * 获取执行迁移节点的信息
     *
     * @param view
     * @param model
     */
    public static void setExecInformation(IFormView view, IDataModel model) {
        // 再查出项目id
        UserguideEASLTreeRTableHelper tempHelper = new UserguideEASLTreeRTableHelper(view);
        // A null or zero project id skips the update. Otherwise checkuser and checktime are
        // written by index, which relies on the grid rows being in the same order as the saved
        // check entries.
        Long migrateProjectId = tempHelper.getCurrentMigrationProjectId();
        if (migrateProjectId != null && migrateProjectId.longValue() != 0) {
            DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(migrateProjectId, "dmw_project_eas");
            DynamicObjectCollection checkEntries = migrateProject.getDynamicObjectCollection("checktreeentryentity");
            for (int i = 0; i < checkEntries.size(); i++) {
                DynamicObject item = checkEntries.get(i);
                model.setValue("checkuser", item.get("checkuser"), i);
                model.setValue("checktime", item.get("checktime"), i);
            }
        }
    }

    /**
     * 保存项目
     *
     * @param view 视图
     * @return 是否成功
     */
    public static boolean saveProject(IFormView view) {
        // Builds a whole project record from the form and saves it. The project's tree entries and
        // check entries are cleared and rebuilt from the grids each time.
        IDataModel model = view.getModel();
        DynamicObject project;
        // An existing project is loaded by its cached id. A new one gets an id from DB.genLongId,
        // a page id made from that id plus the parent page id (123 and "p1" give "123p1"), and the
        // current user as creator.
        if (isExistProject(view)) {
            Long pk = Long.valueOf(view.getPageCache().get("existProject"));
            project = BusinessDataServiceHelper.loadSingleFromCache(pk, "dmw_project_eas");
        } else {
            project = BusinessDataServiceHelper.newDynamicObject("dmw_project_eas");
            long projectId = DB.genLongId("t_dmw_project_eas");
            project.set("id", projectId);
            String pageId = projectId + view.getFormShowParameter().getParentPageId();
            view.getFormShowParameter().setPageId(pageId);
            project.set("creator", RequestContext.get().getCurrUserId());
        }
        project.set("number", model.getValue("projectnumber"));
        project.set("name", model.getValue("projectname"));
        // The status comes from the page cache and defaults to "A" when none is cached.
        project.set("projectstatus", getProjectStatus(view));
        String migrateModel = (String) model.getValue("migrationmodel");
        project.set("migrationmodel", migrateModel);
        project.set("migratescheme", model.getValue("migratescheme"));
        project.set("dblink", model.getValue("dblink"));
        MulBasedataDynamicObjectCollection easOrgs = (MulBasedataDynamicObjectCollection) model.getValue("easorgrangef7");
        if (Objects.nonNull(easOrgs)) {
            StringBuilder easOrgIds = new StringBuilder();
            // Each selected organization id is followed by a comma: organizations 101 and 102 give
            // "101,102,".
            easOrgs.forEach(l -> easOrgIds.append(l.get("fbasedataid_id")).append(','));
            int filterDescLimit = 1000;
            String limitString = easOrgIds.toString();
            // easorgrange keeps only the first 1000 characters, which can cut an id in half.
            // easorgrange_tag keeps the full list, and setProjectValue reads that one back.
            if (easOrgIds.length() > filterDescLimit) {
                limitString = easOrgIds.substring(0, filterDescLimit);
            }
            project.set("easorgrange", limitString);
            project.set("easorgrange_tag", easOrgIds.toString());
        }
        project.set("begindate", model.getValue("begindate"));
        project.set("beginperiodyear", model.getValue("beginperiodyear"));
        project.set("beginperiodmonth", model.getValue("beginperiodmonth"));
        project.set("confirmxhbackup", model.getValue("confirmxhbackup"));
        project.set("migrateillustrate", model.getValue("migrateillustrate"));
        // The confirmer and confirm date are set only on the first save and are kept on every
        // later one.
        if (project.get("confirmpeople") == null) {
            project.set("confirmpeople", RequestContext.get().getCurrUserId());
            project.set("confirmdate", new Date());
        }
        // The project's tree entries are built from the execution grid, not the range grid.
        // Cleared first, they always match the grid exactly.
        DynamicObjectCollection treeEntry = model.getEntryEntity("migtreeentryentity");
        DynamicObjectCollection migrateEntrys = project.getDynamicObjectCollection("treeentryentity");
        migrateEntrys.clear();
        for (DynamicObject entry : treeEntry) {
            DynamicObject migrateEntry = migrateEntrys.addNew();
            // The grid row id becomes the entry id, so ids made by getIdMappingMap or restored
            // from the project carry through.
            migrateEntry.set("id", entry.getPkValue());
            migrateEntry.set("seq", entry.get("seq"));
            migrateEntry.set("area", entry.get("areaexec"));
            migrateEntry.set("module", entry.get("moduleexec"));
            DynamicObject migObj = (DynamicObject)entry.get("migrateobjectexec");
            migrateEntry.set("migrateobject", migObj);
            if (migObj != null) {
                // starvastobject is read as a multi-basedata collection from the migration object
                // and becomes the entry's source objects.
                MulBasedataDynamicObjectCollection starvastObj = (MulBasedataDynamicObjectCollection)migObj.get("starvastobject");
                starvastObj.forEach(n -> n.set("pkid", null));// 迁移对象单条数据复制不能set关联字段，需要先去掉pkid
                migrateEntry.set("sourceobject", starvastObj);
                // The integration type and start scheme are derived again from the migration
                // object for the current model ("B" full, anything else init). The grid's
                // schemetype, startscheme, log and execution id are not copied.
                if ("B".equals(migrateModel)) {
                    migrateEntry.set("integrattype", migObj.getString("allintegrattype"));
                    migrateEntry.set("startscheme", migObj.get("allschemeid"));
                } else {
                    migrateEntry.set("integrattype", migObj.getString("initintegrattype"));
                    migrateEntry.set("startscheme", migObj.get("initschemeid"));
                }
            }
            migrateEntry.set("migratestatus", entry.get("migratestatus"));// 迁移状态
        }
        // Check entries are rebuilt from the check grid without their ids, so each save writes new
        // check entry rows.
        DynamicObjectCollection checkTreeEntry = model.getEntryEntity("checktreeentryentity");
        DynamicObjectCollection checkEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        checkEntrys.clear();
        for (DynamicObject entry : checkTreeEntry) {
            DynamicObject migrateEntry = checkEntrys.addNew();

            migrateEntry.set("seq", entry.get("seq"));
            migrateEntry.set("checkitem", entry.get("checkitem"));
            migrateEntry.set("repairids", entry.get("repairids"));
            migrateEntry.set("checkstatus", entry.get("checkstatus"));
            migrateEntry.set("checkdetail", entry.get("checkdetail"));
            migrateEntry.set("checkdetail_tag", entry.get("checkdetail_tag"));
            migrateEntry.set("checkrepairtype", entry.get("checkrepairtype"));
            migrateEntry.set("repairillust", entry.get("repairillust"));
            migrateEntry.set("community", entry.get("community"));
            migrateEntry.set("repairstatus", entry.get("repairstatus"));
            migrateEntry.set("issupportrepair", entry.get("issupportrepair"));
            migrateEntry.set("repairpage", entry.get("repairpage"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        OperationResult result = SaveServiceHelper.saveOperate("dmw_project_eas", new DynamicObject[] {project}, option);
        // On success the primary key is cached in "existProject", so the next save updates this
        // record, and the header labels show the saved number and name.
        if (result.isSuccess()) {
            view.getPageCache().put("existProject", String.valueOf(project.getPkValue()));
            FormUtil.setLabValue(view, "projectnumlab", ((String)model.getValue("projectnumber")));
            view.setVisible(Boolean.TRUE, new String[] {"flexapprojectname"});
            FormUtil.setLabValue(view, "projectnamelab", (String)model.getValue("projectname"));
            view.setVisible(Boolean.TRUE, new String[] {"projectinfoap"});
            view.showSuccessNotification(ResManager.loadKDString("保存项目成功。", "UserguideEASProjectHelper_10",
                "imsc-dmw-platform", new Object[0]));
        } else {
            // The messages of all errors and validations are joined with no separator and shown in
            // one notification.
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            StringBuilder builder = new StringBuilder();
            for (IOperateInfo info : allErrorOrValidateInfo) {
                builder.append(info.getMessage());
            }
            view.showErrorNotification(builder.toString());
        }
        return result.isSuccess();
    }

    /**
     * Gives every distinct id and parent id in the tree a newly generated id. For entries (1, pid
     * 0) and (2, pid 1), the set {0, 1, 2} gets three new ids. Because the set comes from a
     * HashSet, which old id receives which new id is not fixed.
     */
    public static Map<Long, Object> getIdMappingMap(DynamicObjectCollection list, String table) {
        Map<Long, Object> idMappings = new HashMap<>(16);
        List<Long> allTreeIds = getAllTreeIds(list);
        // A single batch call generates exactly as many ids as there are distinct old ids.
        long[] ids = DB.genLongIds(table, allTreeIds.size());
        for (int i = 0; i < allTreeIds.size(); i++) {
            idMappings.put(allTreeIds.get(i), ids[i]);
        }
        return idMappings;
    }

    /**
     * Scheme ids are grouped by integration type, and each group is loaded in one call with the
     * type as entity name. Loaded schemes are mapped back through a "type&&id" key to the
     * migration object's primary key. For example, object 7 with type T and scheme 55 gets key
     * "T&&55", so scheme 55 is stored under 7. Objects sharing the same type and scheme keep only
     * the last one.
     */
    public static Map<Long, Object> getIscObjMapping(DynamicObjectCollection list, String migrationModel) {
        Map<Long, Object> iscObjMappings = new HashMap<>(16);
        // 集合
        Map<String, List<Long>> iscMaps = new HashMap<>(16);
        // 方便把cache的key和数据库的key做对应
        Map<String, Long> migrateObjMapping = new HashMap<>(16);
        for (DynamicObject schemeEntry : list) {
            DynamicObject migObj = schemeEntry.getDynamicObject("migrateobject");
            // migrationModel must be non-null. "A" reads the init fields and any other value reads
            // the full fields.
            if (migrationModel.equals("A")) {
                String initType = migObj.getString("initintegrattype");
                Long initSchemeId = migObj.getLong("initschemeid");
                iscMaps.putIfAbsent(initType, new ArrayList<>(4));
                List<Long> initschemeList = iscMaps.get(initType);
                String key = initType + "&&" + initSchemeId;
                migrateObjMapping.put(key, (Long)migObj.getPkValue());
                initschemeList.add(initSchemeId);
            } else {
                String allType = migObj.getString("allintegrattype");
                Long allSchemeId = migObj.getLong("allschemeid");
                iscMaps.putIfAbsent(allType, new ArrayList<>(4));
                List<Long> allSchemeList = iscMaps.get(allType);
                allSchemeList.add(allSchemeId);
                String key = allType + "&&" + allSchemeId;
                migrateObjMapping.put(key, (Long)migObj.getPkValue());
            }

        }
        for (Map.Entry<String, List<Long>> map : iscMaps.entrySet()) {
            String type = map.getKey();
            List<Long> schemeId = map.getValue();
            Map<Object, DynamicObject> iscSchemeMap = BusinessDataServiceHelper.loadFromCache(schemeId.toArray(), type);
            for (Map.Entry<Object, DynamicObject> iscScheme : iscSchemeMap.entrySet()) {
                // The key is built from the loaded map's key, so it matches the string form of the
                // scheme id stored above.
                String key = type + "&&" + iscScheme.getKey();
                Long migrateObj = migrateObjMapping.get(key);
                iscObjMappings.put(migrateObj, iscScheme.getValue());
            }
        }
        return iscObjMappings;
    }

    /**
     * 获取树形中的所有id
     *
     * @param list
     * @return
     */
    private static List<Long> getAllTreeIds(DynamicObjectCollection list) {
        // Parent ids are added even when they are not themselves entries, and the set removes
        // duplicates.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject node : list) {
            Long id = node.getLong("id");
            Long parentId = node.getLong("pid");
            idSet.add(id);
            idSet.add(parentId);
        }
        return new ArrayList<>(idSet);
    }

    /**
     * 是否已存在迁移项目
     *
     * @param view
     * @return true存在
     */
    public static boolean isExistProject(IFormView view) {
        // A project counts as existing only when a non-empty id has been cached by setProjectValue
        // or by a successful save.
        String value = view.getPageCache().get("existProject");
        return StringUtils.isNotEmpty(value);
    }

    /**
     * 获取当前迁移项目状态
     *
     * @param view
     * @return
     */
    public static String getProjectStatus(IFormView view) {
        // With no cached status, "A" is returned, the value setProjectStatus shows as not started.
        String status = view.getPageCache().get("projectstatus");
        if (StringUtils.isEmpty(status)) {
            return "A";
        }
        return status;
    }

    /**
     * 设置迁移支持模型
     *
     * @param view
     */
    public static void setMigrateModelData(IFormView view) {
        // Builds two rows, "A" and "B". For each enabled module of type "B" whose number plus "_d"
        // names a column, the row gets a tick mark or a cross from issupportinit (row "A") or
        // issupportall (row "B"). A module numbered "gl" fills column "gl_d", and modules with no
        // matching column are skipped.
        IDataModel model = view.getModel();
        QFilter enableQFilter = QFilterUtils.getEnableQFilter().and("type", "=", "B");
        DynamicObjectCollection results = QueryServiceHelper.query("dmw_module_eas",
            "id,name,number,parent,type,issupportinit,issupportall",
            enableQFilter.toArray());
        String[] dataModelRow = new String[] {"A", "B"};
        model.deleteEntryData("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        for (int i = 0; i < dataModelRow.length; i++) {
            DynamicObject row = entryEntity.addNew();
            row.set("seq", i + 1);
            String modelRow = dataModelRow[i];
            row.set("scene", modelRow);
            for (DynamicObject result : results) {
                // 编码加"_d"
                String number = result.getString("number") + "_d";
                // 判断模型中是否有对应属性
                IDataEntityProperty property = properties.get(number);
                if (property != null) {
                    if ("A".equals(modelRow)) {
                        row.set(number, result.getBoolean("issupportinit") ? "\u221A" : "\u00D7");
                    } else if ("B".equals(modelRow)) {
                        row.set(number, result.getBoolean("issupportall") ? "\u221A" : "\u00D7");
                    }
                }
            }
        }
        // 先更新缓存，再更新界面才有值
        view.getModel().updateEntryCache(entryEntity);
        // The whole model cache is refreshed as well as the entry cache before the view update, so
        // the new columns show their values.
        view.getModel().updateCache();
        view.updateView("entryentity");
    }

    /**
     * A blank input returns an empty array. Any piece that fails to parse, such as the empty
     * middle piece of "101,,102", is logged and an empty array is returned, so the ids that did
     * parse are discarded too.
     */
    public static Long[] getEasOrgIds(String easOrgIds) {
        String[] easOrgIdStr = StringUtils.isBlank(easOrgIds) ? new String[0] : easOrgIds.split(",");
        Long[] easOrgIdLong = new Long[easOrgIdStr.length];
        for (int i = 0; i < easOrgIdStr.length; i++) {
            try {
                easOrgIdLong[i] = Long.valueOf(easOrgIdStr[i]);
            } catch (Exception e) {
                logger.error(e);
                return new Long[0];
            }
        }
        return easOrgIdLong;
    }
}
