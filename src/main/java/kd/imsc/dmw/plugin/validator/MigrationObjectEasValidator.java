/*
 * Validates EAS migration objects in two ways. buildSchemeNameMap runs one query for the whole
 * batch and groups the matching scheme rows by migration object id. Then, for each object,
 * checkRelyMigrateObj compares its init and full migration flags with those of each object it
 * depends on. checkMigrateScheme then makes sure the object still supports every mode used by a
 * scheme that contains it. A scheme's migrationmodel values "A" and "B" stand for init and full
 * migration.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * EAS迁移对象的校验器。
 * 1、迁移对象是否支持全量如果为false，如果添加了本已添加的方案中，则取消
 * 2、依赖迁移对象的支持选项小于当迁移对象的支持选项，例如迁移对象支持初始化迁移，而对应的迁移对象不支持则不允许
 * 3、迁移对象如果在单据中的方案中，不允许取消支持全部迁移或支持初始化迁移，提示取消对应的方案选择
 */
public class MigrationObjectEasValidator extends AbstractImbdValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("issupportinit");
        strings.add("issupportall");
        strings.add("easobjectrelys");
        strings.add("initintegrattype");
        strings.add("allintegrattype");
        strings.add("initschemename");
        strings.add("allschemename");
        strings.add("easobjectrelys.name");
        return strings;
    }

    @Override
    public void validate() {
        // Built once before the loop, so the whole batch shares one query.
        Map<Object, List<DynamicObject>> map = buildSchemeNameMap();

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 必须要先校验依赖关系，那么迁移对象支持了哪些选项才是正确的
            checkRelyMigrateObj(rowDataEntity);

            // Runs whatever the dependency check found, so one object can collect messages from
            // both checks.
            checkMigrateScheme(map, rowDataEntity);
        }
    }

    /**
     * 检查依赖迁移对象，是否支持迁移方式，是否选择正确
     *
     * @param rowDataEntity EAS迁移对象
     */
    private void checkRelyMigrateObj(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        boolean curInit = bill.getBoolean("issupportinit");
        boolean curAll = bill.getBoolean("issupportall");
        DynamicObjectCollection relyObjs = bill.getDynamicObjectCollection("easobjectrelys");
        // Dependency rows with no base data set are skipped.
        for (DynamicObject relyObj : relyObjs) {
            DynamicObject rely = relyObj.getDynamicObject("fbasedataid");
            if (rely == null) {
                continue;
            }
            String name = rely.getString("name");
            boolean init = rely.getBoolean("issupportinit");
            boolean all = rely.getBoolean("issupportall");

            // 初始化迁移和全量迁移至少选择一个，并且支持依赖的迁移对象对应选项
            // 依赖迁移对象如果没有初始化迁移和全量迁移，则不允许
            if (!init && !all) {
                // This is reported whatever the current object's own flags are.
                String msg = String.format(ResManager.loadKDString("依赖迁移对象%s不支持迁移，请重新选择。",
                        "MigrationObjectEasValidator_0", "imsc-dmw-platform"), name);
                addMessage(rowDataEntity, msg);
            }

            // 依赖迁移对象的支持项，不能比当前迁移对象的支持项还少
            // 只有当前对象支持了某种迁移方式，才进行验证
            if (curInit || curAll) {
                // Example: the current object supports init only and a dependency supports full
                // only, so one init message is added. If the current object supports neither mode,
                // only the check above applies.
                if (curInit && !init) {
                    String msg = String.format(ResManager.loadKDString("依赖迁移对象%s不支持初始化迁移，但当前对象支持，请重新选择。",
                            "MigrationObjectEasValidator_1", "imsc-dmw-platform"), name);
                    addMessage(rowDataEntity, msg);
                }
                if (curAll && !all) {
                    String msg = String.format(ResManager.loadKDString("依赖迁移对象%s不支持全量迁移，但当前对象支持，请重新选择。",
                            "MigrationObjectEasValidator_2", "imsc-dmw-platform"), name);
                    addMessage(rowDataEntity, msg);
                }
            }
        }
    }

    /**
     * 检查方案的迁移对象的支持有没有删减动作。
     *
     * @param map           迁移对象ID-方案列表，字典
     * @param rowDataEntity 更改校验的对象DATA
     */
    private void checkMigrateScheme(Map<Object, List<DynamicObject>> map, ExtendedDataEntity rowDataEntity) {
        // New objects with primary key 0 are left out of the query, so they find no schemes here
        // and return.
        List<DynamicObject> schemes = map.get(rowDataEntity.getBillPkId());
        if (schemes == null || schemes.isEmpty()) {
            return;
        }
        boolean init = rowDataEntity.getDataEntity().getBoolean("issupportinit");
        boolean all = rowDataEntity.getDataEntity().getBoolean("issupportall");

        for (DynamicObject scheme : schemes) {
            String schemeName = scheme.getString("name");
            // 迁移模式
            String migrateModel = scheme.getString("migrationmodel");
            // A为初始化，B为全量，对应了迁移模式
            Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(migrateModel);

            // 取消了方案中已包含的迁移模式
            boolean modeRemoved = (!init && mulcomboSet.contains("A"))
                    || (!all && mulcomboSet.contains("B"));
            // 1、方案包含两种迁移模式，但取消了其中某一项，提示
            if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
                // When a scheme uses both modes, clearing either flag adds a message, and the loop
                // goes on to the next scheme.
                if (!init || !all) {
                    String msg = String.format(ResManager.loadKDString("迁移对象已包含在初始化迁移和全量迁移方案[%1$s]中，请勾选初始化迁移信息和全量迁移信息。",
                            "MigrationObjectEasValidator_6", "imsc-dmw-platform"), schemeName);
                    addMessage(rowDataEntity, msg);
                }
                // 2、如果某个选项去掉了，但是存在之前选的方案中，则提示不允许取消
            } else if (modeRemoved) {
                // Reached when the scheme uses only one mode. The label is init if the scheme
                // contains "A" and full otherwise. Example: a "B" scheme with full support cleared
                // gets the full migration label.
                String initName = ResManager.loadKDString("初始化迁移", "MigrationObjectEasValidator_3", "imsc-dmw-platform");
                String allName = ResManager.loadKDString("全量迁移", "MigrationObjectEasValidator_4", "imsc-dmw-platform");
                String modelName = mulcomboSet.contains("A") ? initName : allName;
                String msg = String.format(ResManager.loadKDString("迁移对象已包含在%1$s方案[%2$s]中，不允许取消是否支持%3$s！",
                        "MigrationObjectEasValidator_5", "imsc-dmw-platform"), modelName, schemeName, modelName);
                addMessage(rowDataEntity, msg);
                // Stops at the first single-mode violation, so later schemes are not checked;
                // messages already added for two-mode schemes remain.
                return;
            }
        }
    }

    /**
     * 构建EAS迁移对象ID到方案列表字典
     *
     * @return 字典
     */
    private Map<Object, List<DynamicObject>> buildSchemeNameMap() {
        List<Object> list = new ArrayList<>(16);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // The primary key is cast to Long, and 0 marks an entity not yet saved, so it is not
            // queried.
            if ((Long) rowDataEntity.getBillPkId() != 0L) {
                list.add(rowDataEntity.getBillPkId());
            }
        }

        QFilter qFilter = new QFilter("treeentryentity.migrateobject", "in", list);
        // Each result row carries one entry's object id under the alias migobject, so a scheme can
        // show up under several object keys.
        DynamicObjectCollection dmwSchemeEas = QueryServiceHelper.query("dmw_scheme_eas",
                "id,name,treeentryentity.migrateobject migobject,migrationmodel", qFilter.toArray());

        // 迁移对象ID-方案列表，字典
        Map<Object, List<DynamicObject>> map = new HashMap<>(16);

        for (DynamicObject dynamicObject : dmwSchemeEas) {
            // getLong gives a Long key, which matches the boxed Long returned by getBillPkId in
            // checkMigrateScheme.
            Object migObject = dynamicObject.getLong("migobject");
            // putIfAbsent creates the list on first sight, and get then appends each scheme row to
            // it.
            map.putIfAbsent(migObject, new ArrayList<>(4));
            map.get(migObject).add(dynamicObject);
        }

        return map;
    }
}
