/*
 * Runs the check item schedule task over a project with three check items: duplicate measure
 * units, the org data copy filter and cash accounts. Each test first creates EAS tables under its
 * own link number. The failing test seeds data that each plugin flags, and the passing test seeds
 * consistent data. project() saves a link and a project with one row per item in status F, and
 * params() points the task at both. rows() indexes the saved rows by item id for the assertions.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static kd.imsc.dmw.TestData.eas;
import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.helper.ScheduleHelper;
import standin.Platform;

class CheckItemTaskTest {

    /**
     * Kept with its SQL quotes so it can be placed directly into the insert statements.
     */
    private static final String ROOT = "'00000000-0000-0000-0000-000000000000CCE7AED4'";
    private static final long MEASURE_UNIT = 3_000_000_101L;
    private static final long FINANCE_ORG = 3_000_000_102L;
    private static final long CASH_ACCOUNT = 3_000_000_103L;

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void failedChecksAreRecordedOnTheirRowsAndFailTheProject() {
        // CHECKFAIL and CHECKPASS are separate link numbers, so each test creates its tables
        // without if not exists.
        eas("CHECKFAIL",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit values ('a1', 'PCS', '件'), ('a2', 'KG', '千克'), ('a3', null, '箱'), ('a4', 'KG', '公斤')",
            "create table T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISCOMPANYORGUNIT char(1))",
            "insert into T_ORG_BASEUNIT values (" + ROOT + ", '01', '集团', '1')",
            "create table T_ORG_COMPANY (FID varchar(44), FPARENTID varchar(44))",
            "insert into T_ORG_COMPANY values ('c1', null), ('c2', 'c1')",
            "create table T_BD_AccountView (FID varchar(44), FNUMBER varchar(80), FPARENTID varchar(44), FCOMPANYID varchar(44), FISCASH int)",
            "insert into T_BD_AccountView values ('v1', '1001', null, 'c1', 1), ('v2', '100101', 'v1', 'c1', 0), ('v3', '1001', null, 'c2', 0)");
        // PCS also exists in EAS (row a1), so this platform unit gives a duplicate against system
        // data and its id 3000001001 ends up in xhNoPassIds.
        save("bd_measureunits", 3_000_001_001L, "number", "PCS", "name", "个");
        save("bos_org", 3_000_100_000L, "number", "01", "name", "集团", "fisaccounting", true);
        DynamicObject scheme = TestData.create("isc_data_copy", 665_859_879_604_538_368L, "number", "ORG_FIN");
        scheme.getDynamicObjectCollection("filter_entries").addNew().set("filter_column", "longnumber");
        // The filter value 99 does not match the EAS root number 01, so the finance org item
        // fails.
        scheme.getDynamicObjectCollection("filter_entries").get(0).set("filter_value_fixed", "99");
        save(scheme);
        checkItems();
        long project = project(3_000_000_201L, "CHECKFAIL");

        TaskInfo task = TestData.runTask(CheckItemTask.class, params(project));

        assertEquals("COMPLETED", task.getStatus());
        assertEquals(100, task.getProgress());
        // The custom data echoes the item ids in the same order they were passed in params().
        assertEquals(Arrays.asList(MEASURE_UNIT, FINANCE_ORG, CASH_ACCOUNT), ScheduleHelper.getTaskCustomData(task).get("checkitemids"));
        DynamicObject saved = TestData.load("dmw_project_eas", project);
        // Any failed item moves the project from B to C, and every row from F to C.
        assertEquals("C", saved.getString("projectstatus"));
        Map<Long, DynamicObject> rows = rows(saved);
        for (DynamicObject row : rows.values()) {
            assertEquals("C", row.getString("checkstatus"));
        }
        CheckItemLog log = JSON.parseObject(rows.get(MEASURE_UNIT).getString("checkresultresponse_tag"), CheckItemLog.class);
        // the number that the target system already holds
        String duplicate = log.getErrorEasIds().keySet().stream().filter(k -> k.endsWith("系统数据重复。")).findFirst().orElse("");
        // Messages are joined with newlines: the system duplicate (PCS), the empty number (a3) and
        // the EAS duplicate (KG on a2 and a4).
        assertEquals(duplicate + "\nEAS系统中计量单位编码为空。\nEAS系统中计量单位编码重复。", rows.get(MEASURE_UNIT).getString("checkdetail_tag"));
        // checkdetail holds the first 50 characters of checkdetail_tag followed by ....
        assertEquals(rows.get(MEASURE_UNIT).getString("checkdetail_tag").substring(0, 50) + "...", rows.get(MEASURE_UNIT).getString("checkdetail"));
        assertEquals("T_BD_MeasureUnit", log.getEasTableName());
        // Only a1 is listed under the system-duplicate key, because only PCS exists on both sides.
        assertEquals(Arrays.asList("a1"), log.getErrorEasIds().get(duplicate));
        assertEquals(Arrays.asList("3000001001"), log.getXhNoPassIds());
        // endsWith skips the start of the message and checks the filter value 99 against root
        // number 01.
        assertTrue(rows.get(FINANCE_ORG).getString("checkdetail_tag").endsWith(")过滤条件Longnumber的值(99)没有修改为根节点组织长编码(01)\n"));
        // Both cash messages appear: v3 in child company c2 is not cash while v1 in parent c1 is
        // cash, and v2 is not cash under its cash parent v1.
        assertEquals("EAS系统中存在下级组织会计科目勾选的现金科目数据与上级组织不一致。\nEAS系统中存在同组织上下级会计科目勾选的现金科目数据不一致。",
            rows.get(CASH_ACCOUNT).getString("checkdetail_tag"));
    }

    @Test
    void projectWhoseDataPassesIsPassed() {
        eas("CHECKPASS",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit values ('a1', 'PCS', '件'), ('a2', 'KG', '千克')",
            "create table T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISCOMPANYORGUNIT char(1))",
            "insert into T_ORG_BASEUNIT values (" + ROOT + ", '01', '集团', '1')",
            "create table T_ORG_COMPANY (FID varchar(44), FPARENTID varchar(44))",
            "insert into T_ORG_COMPANY values ('c1', null), ('c2', 'c1')",
            "create table T_BD_AccountView (FID varchar(44), FNUMBER varchar(80), FPARENTID varchar(44), FCOMPANYID varchar(44), FISCASH int)",
            "insert into T_BD_AccountView values ('v1', '1001', null, 'c1', 1), ('v2', '100101', 'v1', 'c1', 1), ('v3', '1001', null, 'c2', 1)");
        // BOX is not among the EAS units, so nothing counts as a system duplicate.
        save("bd_measureunits", 3_000_001_001L, "number", "BOX", "name", "箱");
        save("bos_org", 3_000_100_000L, "number", "01", "name", "集团", "fisaccounting", true);
        DynamicObject scheme = TestData.create("isc_data_copy", 665_859_879_604_538_368L, "number", "ORG_FIN");
        scheme.getDynamicObjectCollection("filter_entries").addNew().set("filter_column", "longnumber");
        // The filter already equals the root number 01, and every account in this data has FISCASH
        // 1, so all three items pass.
        scheme.getDynamicObjectCollection("filter_entries").get(0).set("filter_value_fixed", "01");
        save(scheme);
        checkItems();
        long project = project(3_000_000_202L, "CHECKPASS");

        TaskInfo task = TestData.runTask(CheckItemTask.class, params(project));

        assertEquals("COMPLETED", task.getStatus());
        DynamicObject saved = TestData.load("dmw_project_eas", project);
        // When every item passes, both the project and each row move to D, with an empty detail.
        assertEquals("D", saved.getString("projectstatus"));
        for (DynamicObject row : rows(saved).values()) {
            assertEquals("D", row.getString("checkstatus"));
            assertEquals("", row.getString("checkdetail"));
        }
    }

    private static void checkItems() {
        save("dmw_checkitem_eas", MEASURE_UNIT, "number", "CHK-01", "enable", true, "callmethod", "A",
            "plugin", "kd.imsc.dmw.engine.eas.core.ext.checkitems.base.MeaUnitDuplCheckPlugin");
        save("dmw_checkitem_eas", FINANCE_ORG, "number", "CHK-02", "enable", true, "callmethod", "A",
            "plugin", "kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BosOrgIscScheCheckPlugin");
        save("dmw_checkitem_eas", CASH_ACCOUNT, "number", "CHK-03", "enable", true, "callmethod", "A",
            "plugin", "kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctCashCheckPlugin");
    }

    private static long project(long id, String linkNumber) {
        // The link id is project id + 1000, and params() uses the same offset so the task reaches
        // this link.
        save("isc_database_link", id + 1000, "number", linkNumber);
        DynamicObject project = TestData.create("dmw_project_eas", id, "number", "P-" + linkNumber, "projectstatus", "B", "dblink", id + 1000);
        for (long item : new long[] {MEASURE_UNIT, FINANCE_ORG, CASH_ACCOUNT}) {
            DynamicObject row = project.getDynamicObjectCollection("checktreeentryentity").addNew();
            row.set("checkitem", item);
            // Rows start in F, so each row's final status shows the task wrote it.
            row.set("checkstatus", "F");
        }
        save(project);
        return id;
    }

    private static Map<String, Object> params(long project) {
        Map<String, Object> params = new HashMap<>();
        params.put("dblinkid", project + 1000);
        params.put("projectid", project);
        params.put("checkitemids", Arrays.asList(MEASURE_UNIT, FINANCE_ORG, CASH_ACCOUNT));
        return params;
    }

    private static Map<Long, DynamicObject> rows(DynamicObject project) {
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : project.getDynamicObjectCollection("checktreeentryentity")) {
            // Keyed by checkitem_id, which is the id of the referenced check item, so rows can be
            // looked up by the item constants.
            rows.put(row.getLong("checkitem_id"), row);
        }
        return rows;
    }
}
