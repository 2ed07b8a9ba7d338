/*
 * Runs the integration schemes attached to the selected migration entries of a project, then
 * derives the entries' and the project's status. doExec first gathers the trigger and service-flow
 * schemes for the requested entries, points matching EAS data sources at the requested data link,
 * and groups the resulting configs. It then hands each group in order to IscSchemeGroupDeal,
 * stopping on termination or at the first failing group. An exception outside the per-group
 * handling rolls entry statuses back and is rethrown; otherwise updateProjectStatus and progress
 * completion follow.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.migrate.IscSchemeGroupDeal;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.param.MigrateRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.utils.OperationUtils;

/**
 * @Description 迁移执行数据Action
 **/
@SuppressWarnings("AlibabaClassNamingShouldBeCamel")
public class MigrateExecAction extends AbstractMigrateAction {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(MigrateExecAction.class);
    /**
     * 入参
     */
    private final MigrateRequestParam param;

    public MigrateExecAction(MigrateContext executeContext, MigrateRequestParam param, ActionProgress progress) {
        this.setExecuteContext(executeContext);
        this.setProgress(progress);
        this.param = param;
    }

    @Override
    public void doExec() {
        try {
            // 获取所有需要的迁移数据配置
            Map<Long, Map<Long, List<MigrateIscSchemeConfig>>> migrateIscSchemeConfs = this.getMigrateIscSchemeConf();
            // 更新进度
            this.getProgress().update(10);

            // 按group维度遍历处理,需要有序遍历，所以使用linkMap
            boolean isHasFail = false;
            // getGroupData fills the outer map with a single group under key 0, so this loop runs
            // at most once; the LinkedHashMap keeps insertion order.
            List<Map<Long, List<MigrateIscSchemeConfig>>> configList = new ArrayList<>(migrateIscSchemeConfs.values());
            for (Map<Long, List<MigrateIscSchemeConfig>> configGroup : configList) {

                // Termination is checked before each group, so a group that is already running is
                // not interrupted here.
                if (this.getExecuteContext().isTerminate()) {
                    break;
                }
                try {
                    IscSchemeGroupDeal schemeGroup = new IscSchemeGroupDeal(this.getExecuteContext(), configGroup,
                            this.getProgress());
                    List<String> groupResults = schemeGroup.deal();
                    // A group fails when any returned status is D or E; an exception from the
                    // group is logged and treated the same way, and either case stops further
                    // groups.
                    isHasFail = groupResults.stream().anyMatch(MigrateExecAction::hasFail);
                } catch (Exception e) {
                    log.error("执行集成方案时发生异常", e);
                    isHasFail = true;
                }
                if (isHasFail) {
                    break;
                }

                // Progress advances by the size of the group's map, which is its number of keys,
                // not its number of configs; with the single key 0 it adds 1.
                this.getProgress().addComplete(configGroup.size());
            }
        } catch (Exception e) {
            // Exceptions not caught per group, such as those from loading configs, reach here;
            // they trigger the status rollback and then propagate to exec.
            log.error("执行迁移失败,", e);
            // 回滚状态
            this.rollbackStatus();
            throw e;
        }
        // Also reached when a group failed or the context was terminated, because those cases only
        // break the loop.
        this.updateProjectStatus();
        this.getProgress().complete();

    }

    /**
     * For each requested entry still in status F or A, restores the status recorded before the
     * migration from the request param's map, then saves the project. Entries outside the request,
     * or in other statuses, are left as they are.
     */
    private void rollbackStatus() {// 回滚状态

        Set<Long> migrateEntryIds = param.getMigrateEntryIdSet();
        // 获取各迁移单元执行前状态
        Map<Long, Object> migOldStatus = param.getMigOldStatus();
        // 迁移可能是异步请求，所以重新加载project
        DynamicObject project = BusinessDataServiceHelper.loadSingle(this.getExecuteContext().getProjectId(),
                "dmw_project_eas");
        DynamicObjectCollection execEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : execEntrys) {
            String entryStatus = entry.getString("migratestatus");
            if (migrateEntryIds.contains((Long)entry.getPkValue()) && ("F".equals(entryStatus) || "A".equals(entryStatus))) {
                Object oldStatus = migOldStatus.get((Long)entry.getPkValue());
                entry.set("migratestatus", oldStatus);
            }

        }
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    private void updateProjectStatus() {// 更新项目和树形的状态

        // Rolling back first saves the entry statuses on their own, before the project is reloaded
        // and its header status is recomputed below.
        this.rollbackStatus();// 重新回滚一次，再次执行保存，防止project更新后单据头的状态也被直接更新
        // 迁移可能是异步请求，所以重新加载project
        DynamicObject project = BusinessDataServiceHelper.loadSingle(this.getExecuteContext().getProjectId(),
                "dmw_project_eas");
        DynamicObjectCollection execObjects = project.getDynamicObjectCollection("treeentryentity");
        boolean matchResult = execObjects.stream()
                .anyMatch(n -> !"C".equals(n.getString("migratestatus")) && !"G".equals(n.getString("migratestatus")));// 有数据迁移中

        if (matchResult) {
            project.set("projectstatus", "G");
        }

        // 暂停有再迁移无异常的情况
        List<String> successList = new ArrayList<>(16);
        List<String> noStartList = new ArrayList<>(16);

        // C and G count as done and A as not started; any other status goes in neither list.
        for (DynamicObject dyna : execObjects) {
            String migStatus = dyna.getString("migratestatus");
            if ("C".equals(migStatus) || "G".equals(migStatus)) {// 成功、暂停
                successList.add(migStatus);
            } else if ("A".equals(migStatus)) {// 未迁移
                noStartList.add(migStatus);
            }
        }

        // 如果全为成功状态
        if (successList.size() == execObjects.size()) {
            project.set("projectstatus", "G");
        } else if (!successList.isEmpty() && successList.size() + noStartList.size() == execObjects.size()) {
            // 部分成功，部分未开始的时候
            project.set("projectstatus", "H");
        } else {
            // 失败状态
            project.set("projectstatus", "F");
        }

        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * Statuses D and E returned by a scheme group count as failures.
     */
    private static boolean hasFail(String status) {
        return "D".equals(status) || "E".equals(status);
    }

    /**
     * Loads the requested entries and splits their start schemes by integrattype into trigger ids
     * and service-flow ids. It batch-loads both kinds from cache and collects every data source
     * they use: a trigger's comes through its data_copy record, a flow's through resources whose
     * category is isc_data_source. It then sets the requested data link on each loaded source
     * whose connection_type is eas, ignoring case, and whose dblink is not already that link.
     * Finally it saves all loaded sources and groups the configs.
     */
    private Map<Long, Map<Long, List<MigrateIscSchemeConfig>>> getMigrateIscSchemeConf() {

        // 获取需要迁移结构的迁移单元
        List<DynamicObject> migrateEntryList = loadNeededSchemeEntrys();

        // 按照迁移单元执行顺序，顺序整理入参
        List<Long> triggerIds = new ArrayList<>(16);
        List<Long> flowIds = new ArrayList<>(16);
        Set<Object> dbLinks = new HashSet<>(16);// 数据源id

        // 按类型拆分方案id，执行缓存处理
        for (DynamicObject dyo : migrateEntryList) {
            String schemeType = dyo.getString("integrattype");
            DynamicObject startScheme = dyo.getDynamicObject("startscheme");
            // Types other than these two add no id here; buildSchemeConfig later returns null for
            // them, so they are skipped.
            if ("isc_data_copy_trigger".equals(schemeType)) {
                triggerIds.add((Long)startScheme.getPkValue());
            } else if ("isc_service_flow".equals(schemeType)) {
                flowIds.add((Long)startScheme.getPkValue());
            }
        }

        // 批量查出所有的触发方案
        Map<Object, DynamicObject> triggers = BusinessDataServiceHelper.loadFromCache("isc_data_copy_trigger",
                "number, name,data_copy,params_entryentity.params_name,params_entryentity.params_value,params_entryentity.params_data_type",
                new QFilter("id", "in", triggerIds).toArray());
        List<Object> dataCopyIds =
                triggers.values().stream().map(n -> n.getDynamicObject("data_copy").getPkValue())
                        .collect(Collectors.toList());
        Map<Object, DynamicObject> iscDataCopy = BusinessDataServiceHelper.loadFromCache("isc_data_copy",
                "id,data_source", new QFilter("id", "in", dataCopyIds).toArray());
        Set<Object> dataSourceIds =
                iscDataCopy.values().stream().map(n -> n.getDynamicObject("data_source").getPkValue()).collect(Collectors.toSet());
        dbLinks.addAll(dataSourceIds);


        // 批量查出所有的转换方案
        Map<Object, DynamicObject> flows = BusinessDataServiceHelper.loadFromCache("isc_service_flow",
                "number, name,variables.var_name,variables.default_value,variables.is_input_param,resources.res_category,resources.res_ref",
                new QFilter("id", "in", flowIds).toArray());

        // 预计使用多个数据源，单个处理各自数据源，获取所有数据源id
        for (DynamicObject flow : flows.values()) {
            DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
            for (DynamicObject resource : resources) {
                if ("isc_data_source".equals(resource.getString("res_category"))) {
                    DynamicObject resRef = resource.getDynamicObject("res_ref");
                    dbLinks.add(resRef.getPkValue());

                }
            }
        }

        Map<Object, DynamicObject> dbLinksMap = BusinessDataServiceHelper.loadFromCache(dbLinks.toArray(), "isc_data_source");
        for (DynamicObject source : dbLinksMap.values()) {
            DynamicObject dblink = source.getDynamicObject("dblink");
            // A source already on the requested link is left untouched; a source without a dblink
            // falls through to the type check.
            if (dblink != null && param.getMigrateDataLink().equals(dblink.getPkValue())) {
                continue;
            }
            String connectionType = source.getString("connection_type");
            if (!"eas".equalsIgnoreCase(connectionType)) {
                continue;
            }
            // 设置自定义的dblink
            source.set("dblink", param.getMigrateDataLink());
        }
        // Every loaded source is passed to the save operation, including those skipped above.
        OperationUtils.OperateSingleDynamic("save", "isc_data_source", dbLinksMap.values());

        // 按配置所属迁移单元整理各自入参所需的数据，分组
        return this.getGroupData(migrateEntryList, triggers,
                flows);
    }

    private Map<Long, Map<Long, List<MigrateIscSchemeConfig>>> getGroupData(List<DynamicObject> migrateEntryList,
                                                                            Map<Object,
                                                                                    DynamicObject> triggers,
                                                                            Map<Object, DynamicObject> flows) {
        // 所有配置都放在同一个默认分组中，保持迁移单元的先后顺序
        Map<Long, Map<Long, List<MigrateIscSchemeConfig>>> migrateObjConfigList = new LinkedHashMap<>(16);
        // Every config goes into the inner list under key 0 of the single group 0, so the group's
        // configs keep the order of migrateEntryList.
        migrateObjConfigList.putIfAbsent(0L, new HashMap<>(16));
        Map<Long, List<MigrateIscSchemeConfig>> longListMap = migrateObjConfigList.get(0L);
        for (DynamicObject entry : migrateEntryList) {
            DynamicObject migOb = entry.getDynamicObject("migrateobject");
            MigrateIscSchemeConfig schemeConfig = this.buildSchemeConfig(entry, triggers, flows);
            // Entries with an empty or unrecognised integrattype yield no config and are left out
            // of the group.
            if (schemeConfig == null) {
                continue;
            }
            migOb.getDynamicObject("group");
            longListMap.putIfAbsent(0L, new ArrayList<>());
            longListMap.get(0L).add(schemeConfig);
        }
        return migrateObjConfigList;
    }

    /**
     * Looks up the already loaded trigger or flow by the entry's start scheme id and builds a
     * config tagged with the entry id; returns null for an empty type or any other type.
     */
    private MigrateIscSchemeConfig buildSchemeConfig(DynamicObject entry,
                                                     Map<Object, DynamicObject> triggers, Map<Object, DynamicObject> flows) {
        long entryId = (long)entry.getPkValue();
        long schemeId = (long)entry.getDynamicObject("startscheme").getPkValue();
        String schemeType = entry.getString("integrattype");
        if (StringUtils.isEmpty(schemeType)) {
            return null;
        }
        MigrateIscSchemeConfig config = null;
        if ("isc_data_copy_trigger".equals(schemeType)) {
            DynamicObject trigger = triggers.get(schemeId);
            config = MigrateIscSchemeConfig.build(trigger, schemeType, entryId);

        } else if ("isc_service_flow".equals(schemeType)) {
            DynamicObject flow = flows.get(schemeId);
            config = MigrateIscSchemeConfig.build(flow, schemeType, entryId);
        }
        return config;
    }

    /**
     * Reloads the project and keeps the tree entries whose ids are in the request's entry id set,
     * in the project's own entry order; that order becomes the execution order.
     */
    private List<DynamicObject> loadNeededSchemeEntrys() {

        long projectId = this.getExecuteContext().getProjectId();
        // 读取单据体中需要迁移的数据
        HashSet<Long> migrateEntryIds = param.getMigrateEntryIdSet();
        List<DynamicObject> migrateEntryList = new ArrayList<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(projectId, "dmw_project_eas");
        DynamicObjectCollection treeEntryList = dynamicObject.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : treeEntryList) {
            if (migrateEntryIds.contains((long)entry.getPkValue())) {
                migrateEntryList.add(entry);
            }
        }
        return migrateEntryList;
    }

}
