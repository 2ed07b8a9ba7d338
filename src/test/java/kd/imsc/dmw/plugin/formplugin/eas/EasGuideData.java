package kd.imsc.dmw.plugin.formplugin.eas;

import static kd.imsc.dmw.TestData.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.TestData;
import standin.Tasks;

/**
 * Test data of the migration guide: a user, an integration link (its EAS database is named by the link
 * number), modules fi (area) and gl (module), migration objects acct and ap started by scheme TRG01 (its
 * data copy reads an EAS data source), guide scheme S-A (acct), check item CHK01 of acct (measure unit
 * duplicates) with its default one-click repair.
 */
final class EasGuideData {

    static final long USER = 5_000_000_001L;
    static final long LINK = 5_000_001_001L;
    static final long MODULE = 5_000_002_002L;
    static final long OBJECT = 5_000_003_001L;
    static final long OBJECT2 = 5_000_003_002L;
    static final long TRIGGER = 5_000_004_001L;
    static final long SCHEME = 5_000_005_001L;
    static final long CHECK_ITEM = 5_000_006_001L;
    static final long REPAIR = 5_000_006_101L;
    static final long PROJECT = 5_000_009_001L;
    static final String DONE_TASK = "task-done";

    private EasGuideData() {
    }

    static void create(String linkNumber) {
        save("bos_user", USER, "number", "demo", "name", "演示用户");
        save("isc_database_link", LINK, "number", linkNumber, "name", "EAS", "state", "S");
        save("dmw_module_eas", 5_000_002_001L, "number", "fi", "name", "财务", "type", "A", "enable", true, "sortnum", 1);
        save("dmw_module_eas", MODULE, "number", "gl", "name", "总账", "type", "B", "parent", 5_000_002_001L, "enable", true,
                "issupportinit", true, "sortnum", 1);
        save("isc_data_source", 5_000_004_901L, "number", "SRC", "connection_type", "eas", "dblink", LINK);
        save("isc_data_copy", 5_000_004_801L, "number", "COPY", "data_source", 5_000_004_901L);
        save("isc_data_copy_trigger", TRIGGER, "number", "TRG01", "name", "科目", "enable", true, "data_copy", 5_000_004_801L);
        save("dmw_migration_object_eas", OBJECT, "number", "acct", "name", "会计科目", "group", MODULE, "sortnum", 1,
                "initintegrattype", "isc_data_copy_trigger", "initschemeid", TRIGGER);
        save("dmw_migration_object_eas", OBJECT2, "number", "ap", "name", "应付单", "group", MODULE, "sortnum", 2,
                "initintegrattype", "isc_data_copy_trigger", "initschemeid", TRIGGER);
        DynamicObject scheme = TestData.create("dmw_scheme_eas", SCHEME, "number", "S-A", "name", "初始化方案", "migrationmodel", "A");
        scheme.getDynamicObjectCollection("treeentryentity").addNew().set("migrateobject", OBJECT);
        save(scheme);
        DynamicObject item = checkItem(CHECK_ITEM, "CHK01", "MeaUnitDuplCheckPlugin");
        DynamicObject repair = item.getDynamicObjectCollection("entryentity").addNew();
        repair.set("id", REPAIR);
        repair.set("isdefaultrepair", true);
        repair.set("checkrepairtype", "A");
        repair.set("repairillust", "补齐计量单位");
        repair.set("issupportrepair", true);
        repair.set("repairplugin", "kd.imsc.dmw.engine.eas.core.ext.repairitems.base.UserNameVertifyRepairPlugin");
        save(item);
    }

    /** An enabled check item of acct that runs one of the engine's duplicate checks. */
    static DynamicObject checkItem(long id, String number, String plugin) {
        return save("dmw_checkitem_eas", id, "number", number, "name", number, "enable", true, "migrationobject", OBJECT,
                "callmethod", "A", "plugin", "kd.imsc.dmw.engine.eas.core.ext.checkitems.base." + plugin);
    }

    /**
     * Saved project P001 of scheme S-A in the given status, with one check row (CHK01) and one migration
     * row per status given (objects acct, then ap); its check and migration tasks have ended.
     */
    static DynamicObject project(String status, String checkStatus, String... migrateStatuses) {
        Tasks.Task done = Tasks.of(DONE_TASK);
        done.status = "COMPLETED";
        done.progress = 100;
        DynamicObject project = TestData.create("dmw_project_eas", PROJECT, "number", "P001", "name", "演示项目",
                "projectstatus", status, "migrationmodel", "A", "migratescheme", SCHEME, "dblink", LINK, "confirmxhbackup", true,
                "migrateillustrate", true, "checktaskid", DONE_TASK, "exectaskid", DONE_TASK);
        DynamicObject check = project.getDynamicObjectCollection("checktreeentryentity").addNew();
        check.set("checkitem", CHECK_ITEM);
        check.set("checkstatus", checkStatus);
        check.set("repairids", String.valueOf(REPAIR));
        check.set("checkrepairtype", "A");
        check.set("repairillust", "补齐计量单位");
        check.set("issupportrepair", true);
        for (int i = 0; i < migrateStatuses.length; i++) {
            DynamicObject row = project.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("migrateobject", i == 0 ? OBJECT : OBJECT2);
            row.set("integrattype", "isc_data_copy_trigger");
            row.set("startscheme", TRIGGER);
            row.set("migratestatus", migrateStatuses[i]);
        }
        return save(project);
    }
}
