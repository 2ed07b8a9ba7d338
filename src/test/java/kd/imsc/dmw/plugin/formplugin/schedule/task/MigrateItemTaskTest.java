/*
 * Tests the migration task end to end: each test stores a project on link LINK with two tree
 * entries, one launched through a data-copy trigger and one through a service flow, runs
 * MigrateItemTask with the parameters from params(), and reloads the project to check entry and
 * project statuses. The trigger's copy scheme reads from SRC1 and the flow's resource is SRC2, and
 * both sources start on the OTHER link. The first test checks the success path: the parameters
 * each launch receives, the execution ids written back to the entries, and both sources moved to
 * LINK. The second test disables the trigger and checks that the failure stops the run at that
 * entry.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.utils.DateUtils;
import standin.Platform;

class MigrateItemTaskTest {

    /**
     * The link passed as "dblinkid" and stored on the project; the success test expects both data
     * sources to end up on it.
     */
    private static final long LINK = 3_000_000_001L;
    private static final long PROJECT = 3_000_000_201L;
    /**
     * Entry ids are set explicitly because they are the keys of "migOldStatus" and the ids that
     * row() searches for.
     */
    private static final long TRIGGER_ENTRY = 3_000_000_501L;
    private static final long FLOW_ENTRY = 3_000_000_502L;

    @BeforeEach
    void data() {
        save("isc_database_link", LINK, "number", "MIGRATE");
        // The sources start on this second link, so finding LINK on them afterwards shows that the
        // task moved them.
        save("isc_database_link", 3_000_000_002L, "number", "OTHER");
        // SRC1 and SRC2 differ only in the case of connection_type ("eas" against "EAS"), and the
        // success test expects both to be switched.
        save("isc_data_source", 3_000_000_901L, "number", "SRC1", "connection_type", "eas", "dblink", 3_000_000_002L);
        save("isc_data_source", 3_000_000_902L, "number", "SRC2", "connection_type", "EAS", "dblink", 3_000_000_002L);
        // The copy scheme is what ties the trigger to SRC1; the trigger itself names no source.
        save("isc_data_copy", 3_000_000_801L, "number", "COPY1", "data_source", 3_000_000_901L);
        DynamicObject trigger = TestData.create("isc_data_copy_trigger", 3_000_000_701L, "number", "TRIG01", "enable", true,
            "data_copy", 3_000_000_801L);
        DynamicObject param = trigger.getDynamicObjectCollection("params_entryentity").addNew();
        // This trigger parameter is expected back as "org" = "01" in the execution params, next to
        // the fields taken from the project.
        param.set("params_name", "org");
        param.set("params_value", "01");
        save(trigger);
        DynamicObject flow = TestData.create("isc_service_flow", 3_000_000_702L, "number", "FLOW01", "enable", true);
        DynamicObject variable = flow.getDynamicObjectCollection("variables").addNew();
        variable.set("var_name", "period");
        variable.set("default_value", "2024-01");
        // Only input-parameter variables count, and with no value supplied the default "2024-01"
        // is what the process instance receives, as the JSON array "[\"2024-01\"]".
        variable.set("is_input_param", true);
        DynamicObject resource = flow.getDynamicObjectCollection("resources").addNew();
        resource.set("res_category", "isc_data_source");
        resource.set("res_ref", 3_000_000_902L);
        save(flow);
        save("dmw_module_eas", 3_000_000_611L, "number", "GL");
        save("dmw_migration_object_eas", 3_000_000_601L, "number", "OBJ1", "group", 3_000_000_611L);
        save("dmw_migration_object_eas", 3_000_000_602L, "number", "OBJ2", "group", 3_000_000_611L);
        // Status "E" is the project's state while the task runs. The begin date, the begin period
        // and easorgrange_tag are copied into the trigger's params, where the org range is sent
        // under the key "easorgrange".
        DynamicObject project = TestData.create("dmw_project_eas", PROJECT, "number", "P1", "projectstatus", "E", "dblink", LINK,
            "begindate", DateUtils.parseDate("2024-01-01 00:00:00"), "beginperiodyear", 2024, "beginperiodmonth", 1,
            "easorgrange_tag", "3000300001,");
        // The trigger entry is added before the flow entry, and the failure test relies on that
        // order: the flow is never reached once the trigger fails.
        entry(project, TRIGGER_ENTRY, "isc_data_copy_trigger", 3_000_000_701L, 3_000_000_601L);
        entry(project, FLOW_ENTRY, "isc_service_flow", 3_000_000_702L, 3_000_000_602L);
        save(project);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void entriesRunThroughTheirTriggerAndFlowAndTheProjectIsDone() {
        TaskInfo task = TestData.runTask(MigrateItemTask.class, params());

        // The task itself reports COMPLETED in both tests; whether the migration succeeded shows
        // only on the project and its entries.
        assertEquals("COMPLETED", task.getStatus());
        assertEquals(100, task.getProgress());
        DynamicObject project = TestData.load("dmw_project_eas", PROJECT);
        assertEquals("G", project.getString("projectstatus"));
        // A null filter is enough because only one execution exists here, the one started for
        // TRIG01.
        DynamicObject execution = QueryServiceHelper.queryOne("isc_data_copy_execution", "id, params", null);
        assertEntry(project, TRIGGER_ENTRY, "C", "", execution.getString("id"));
        JSONObject sent = JSON.parseObject(execution.getString("params"));
        // The stored begin date "2024-01-01 00:00:00" is sent as the date only.
        assertEquals("2024-01-01", sent.getString("begindate"));
        assertEquals(2024, sent.getIntValue("beginperiodyear"));
        assertEquals(1, sent.getIntValue("beginperiodmonth"));
        assertEquals("3000300001,", sent.getString("easorgrange"));
        assertEquals("01", sent.getString("org"));
        DynamicObject instance = QueryServiceHelper.queryOne("isc_sf_proc_inst", "id, params", null);
        assertEntry(project, FLOW_ENTRY, "C", "", instance.getString("id"));
        assertEquals("[\"2024-01\"]", instance.getString("params"));
        // the EAS data sources of both schemes now read from the project's link
        assertEquals(LINK, TestData.load("isc_data_source", 3_000_000_901L).getLong("dblink_id"));
        assertEquals(LINK, TestData.load("isc_data_source", 3_000_000_902L).getLong("dblink_id"));
    }

    @Test
    void failedTriggerRunFailsItsEntryAndTheProject() {
        // A disabled trigger cannot be launched, which makes the first entry fail before anything
        // else runs.
        DynamicObject trigger = TestData.load("isc_data_copy_trigger", 3_000_000_701L);
        trigger.set("enable", false);
        save(trigger);

        TaskInfo task = TestData.runTask(MigrateItemTask.class, params());

        assertEquals("COMPLETED", task.getStatus());
        DynamicObject project = TestData.load("dmw_project_eas", PROJECT);
        // "F" marks a failed project here, while "G" in the first test marks a completed one.
        assertEquals("F", project.getString("projectstatus"));
        DynamicObject row = row(project, TRIGGER_ENTRY);
        // "D" is the failed entry status; its log names the trigger number TRIG01.
        assertEquals("D", row.getString("migratestatus"));
        assertTrue(row.getString("migratelog").startsWith("启动方案TRIG01未启用"), row.getString("migratelog"));
        // the flow after it is not started and keeps the status it had before the run
        assertEquals("A", row(project, FLOW_ENTRY).getString("migratestatus"));
        assertEquals(0, QueryServiceHelper.query("isc_sf_proc_inst", "id", null).size());
    }

    /**
     * Rows are stored with status "F" while params() gives "A" as their old status, so finding "A"
     * on an entry afterwards shows that the task restored the status from "migOldStatus".
     */
    private static void entry(DynamicObject project, long id, String type, long scheme, long object) {
        DynamicObject row = project.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("id", id);
        row.set("integrattype", type);
        row.set("startscheme", scheme);
        row.set("migrateobject", object);
        row.set("migratestatus", "F");
    }

    /**
     * Both entry ids are passed in order, each with old status "A", together with the link, the
     * project and migrate model "A".
     */
    private static Map<String, Object> params() {
        Map<Long, Object> oldStatus = new HashMap<>();
        oldStatus.put(TRIGGER_ENTRY, "A");
        oldStatus.put(FLOW_ENTRY, "A");
        Map<String, Object> params = new HashMap<>();
        params.put("migrateEntryIds", Arrays.asList(TRIGGER_ENTRY, FLOW_ENTRY));
        params.put("migOldStatus", oldStatus);
        params.put("dblinkid", LINK);
        params.put("projectid", PROJECT);
        params.put("migratemodel", "A");
        return params;
    }

    /**
     * The search throws AssertionError, so a missing entry fails the test with its id instead of a
     * NullPointerException.
     */
    private static DynamicObject row(DynamicObject project, long id) {
        for (DynamicObject row : project.getDynamicObjectCollection("treeentryentity")) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        throw new AssertionError("no entry " + id);
    }

    /**
     * A successful entry is expected to have status "C", an empty log and the id of the execution
     * or process instance that ran it.
     */
    private static void assertEntry(DynamicObject project, long id, String status, String log, String executionId) {
        DynamicObject row = row(project, id);
        assertEquals(status, row.getString("migratestatus"));
        assertEquals(log, row.getString("migratelog"));
        assertEquals(executionId, row.getString("iscexcutionid"));
    }
}
