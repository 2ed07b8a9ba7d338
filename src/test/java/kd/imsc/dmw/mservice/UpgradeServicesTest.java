/*
 * Runs the deploy upgrade for version 1.0 over migration objects and EAS schemes, then checks what
 * the four upgrade services wrote. Objects get scheme and source names filled in from their linked
 * service flow, trigger and metadata schemas, and their source ids joined with semicolons. A
 * scheme's model is wrapped in commas. Entries get a default sort number built from the module and
 * object sort numbers, and an execution number ranked by it. The helpers at the bottom save rows
 * with fixed ids so the results can be loaded back.
 */
package kd.imsc.dmw.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Deploy;
import standin.Platform;

class UpgradeServicesTest {

    private static final long MODULE = 3_000_300_031L;
    private static final long FLOW = 3_000_300_701L;
    private static final long TRIGGER = 3_000_300_702L;
    private static final long SOURCE1 = 3_000_300_101L;
    private static final long SOURCE2 = 3_000_300_102L;
    private static final long OBJ1 = 3_000_300_021L;
    private static final long OBJ2 = 3_000_300_022L;

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void deployRunsEachUpgradeServiceOverTheRowsItNames() {
        // Module sortnum 3 becomes the whole part of each default sort number, so an object with
        // sortnum 5 gets 3.005.
        save("dmw_module_eas", MODULE, "sortnum", 3);
        save("isc_service_flow", FLOW, "name", "流程A");
        save("isc_data_copy_trigger", TRIGGER, "name", "触发器B");
        save("isc_metadata_schema", SOURCE1, "name", "科目");
        // SOURCE2 has an empty name. Only 科目 appears in obj1's easobjectname, while both ids still
        // go into easobjectid.
        save("isc_metadata_schema", SOURCE2, "name", "");
        DynamicObject obj1 = object(OBJ1, 5, "");
        obj1.set("allintegrattype", "isc_data_copy_trigger");
        obj1.set("allschemeid", TRIGGER);
        obj1.getDynamicObjectCollection("easobject").addNew().set("fbasedataid", SOURCE1);
        obj1.getDynamicObjectCollection("easobject").addNew().set("fbasedataid", SOURCE2);
        // obj2 already has an easobjectname, which the upgrade keeps instead of filling it from
        // SOURCE2.
        DynamicObject obj2 = object(OBJ2, 7, "已有");
        obj2.getDynamicObjectCollection("easobject").addNew().set("fbasedataid", SOURCE2);
        SaveServiceHelper.save(new DynamicObject[] {obj1, obj2});
        // scheme1 lists OBJ1 twice, once with model 5. The expected entries hold one row per
        // object, so one OBJ1 row is gone after the upgrade.
        long scheme1 = scheme("A", new long[] {OBJ1, 0, 0}, new long[] {OBJ1, 5, 0}, new long[] {OBJ2, 0, 0});
        // scheme2 already has a comma-wrapped model and an execution number of 4 on its only
        // entry.
        long scheme2 = scheme(",A,B,", new long[] {OBJ1, 0, 4});
        long scheme3 = scheme("");
        // Set to null directly in the table, without a save; after the upgrade it reads back as an
        // empty string.
        DB.execute(DBRoute.of("imsc"), "update t_dmw_scheme_eas set fmigrationmodel = null where fid = ?", new Object[] {scheme3});

        List<UpgradeResult> results = Deploy.upgrade("1.0");

        // There is one result per upgrade service. The fourth logs the removal of entry rows and
        // ends with its finish line.
        assertEquals(4, results.size());
        assertTrue(results.stream().allMatch(UpgradeResult::isSuccess));
        assertTrue(results.get(3).getLog().contains("EAS迁移方案删除领域、模块分录行数据成功"));
        assertTrue(results.get(3).getLog().endsWith("EAS迁移方案升级结束"));
        // Model A becomes ,A,, the already wrapped ,A,B, stays as it is, and the null model reads
        // back empty.
        assertEquals(Arrays.asList(",A,", ",A,B,", ""), Arrays.asList(load("dmw_scheme_eas", scheme1).getString("migrationmodel"),
                load("dmw_scheme_eas", scheme2).getString("migrationmodel"), load("dmw_scheme_eas", scheme3).getString("migrationmodel")));
        DynamicObject upgraded1 = load("dmw_migration_object_eas", OBJ1);
        DynamicObject upgraded2 = load("dmw_migration_object_eas", OBJ2);
        assertEquals(Arrays.asList("流程A", "触发器B", "科目", SOURCE1 + ";" + SOURCE2),
                Arrays.asList(upgraded1.getString("initschemename"), upgraded1.getString("allschemename"),
                        upgraded1.getString("easobjectname"), upgraded1.getString("easobjectid")));
        assertEquals(Arrays.asList("流程A", "已有", String.valueOf(SOURCE2)), Arrays.asList(upgraded2.getString("initschemename"),
                upgraded2.getString("easobjectname"), upgraded2.getString("easobjectid")));
        // With module 3, sortnum 5 and 7 give 3.005 and 3.007, ranked 1 and 2. Both values of each
        // entry were rewritten from 0 and old.
        assertEquals(Arrays.asList(OBJ1 + " 3.005 1", OBJ2 + " 3.007 2"), entries(scheme1));
        // scheme2's entry keeps its saved old and 4, unlike scheme1's entries.
        assertEquals(Arrays.asList(OBJ1 + " old 4"), entries(scheme2));
    }

    /** Execution numbers follow the module numbers as numbers: module 2 runs before module 10. */
    @Test
    void deployRanksModulesByTheirNumbers() {
        save("dmw_module_eas", MODULE, "sortnum", 10);
        save("dmw_module_eas", MODULE + 1, "sortnum", 2);
        save("isc_service_flow", FLOW, "name", "流程A");
        DynamicObject obj2 = object(OBJ2, 1, "");
        obj2.set("group", MODULE + 1);
        SaveServiceHelper.save(new DynamicObject[] {object(OBJ1, 1, ""), obj2});
        long scheme = scheme("A", new long[] {OBJ1, 0, 0}, new long[] {OBJ2, 0, 0});

        Deploy.upgrade("1.0");

        // OBJ1 in module 10 gets 10.001 and rank 2, while OBJ2 in module 2 gets 2.001 and rank 1.
        // Compared as text, 10.001 would sort first.
        assertEquals(Arrays.asList(OBJ1 + " 10.001 2", OBJ2 + " 2.001 1"), entries(scheme));
    }

    /**
     * Builds an unsaved migration object in MODULE whose initial scheme is the service flow FLOW.
     * Callers add source rows and save it.
     */
    private static DynamicObject object(long id, int sortnum, String easObjectName) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("dmw_migration_object_eas");
        obj.set("id", id);
        obj.set("group", MODULE);
        obj.set("sortnum", sortnum);
        obj.set("initintegrattype", "isc_service_flow");
        obj.set("initschemeid", FLOW);
        obj.set("easobjectname", easObjectName);
        return obj;
    }

    /** Entry rows: migration object, model, execution sort number. */
    private static long scheme(String model, long[]... rows) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_scheme_eas");
        scheme.set("migrationmodel", model);
        for (long[] row : rows) {
            DynamicObject entry = scheme.getDynamicObjectCollection("treeentryentity").addNew();
            entry.set("migrateobject", row[0]);
            entry.set("model", row[1]);
            // sortnumexec is an int field, so the long from the row array is narrowed.
            entry.set("sortnumexec", (int) row[2]);
            // Every entry starts with old as its default sort number, so an entry that still shows
            // old was not rewritten.
            entry.set("sortnumdefault", "old");
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // The id is assigned by the save and read back from the saved object.
        return (Long) scheme.getPkValue();
    }

    /**
     * Lists each entry as object id, default sort number and execution number, then sorts the
     * strings so the order of entry rows does not matter.
     */
    private static List<String> entries(long scheme) {
        return load("dmw_scheme_eas", scheme).getDynamicObjectCollection("treeentryentity").stream()
                .map(e -> e.getLong("migrateobject_id") + " " + e.getString("sortnumdefault") + " " + e.getInt("sortnumexec"))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Saves a new row that has only its id and one other field set.
     */
    private static void save(String entity, long id, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
