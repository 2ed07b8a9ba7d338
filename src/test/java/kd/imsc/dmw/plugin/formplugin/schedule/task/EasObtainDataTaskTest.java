/*
 * Runs the fetch task, which executes the given SQL on an EAS link and saves each row into
 * dmw_eas_org, mapping easFields to xhFields by position. Setup seeds three EAS orgs and two
 * platform orgs numbered 01 and 03. The first test checks that fetched rows replace platform orgs
 * with the same number and leave the others alone. The second test adds a database check
 * constraint so the save fails and the task reports the error.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.helper.ScheduleHelper;
import standin.Platform;

class EasObtainDataTaskTest {

    /** The query the EAS org list sends to the fetch dialog. */
    private static final String ORG_SQL = "select a.Fid,a.FNumber,a.FName_L2,b.FLAYERTYPEID,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a "
        + "left join T_Org_Admin as b on a.fid=b.fid left join T_ORG_LAYERTYPE as c on b.FLAYERTYPEID =c.FID where a.FIsUnion = '0'";

    @BeforeEach
    void data() {
        // Tables are created if missing and then emptied, so the OBTAIN link holds exactly these
        // rows in each test; org 09 has FISUNION '1', which ORG_SQL's where clause excludes.
        TestData.eas("OBTAIN",
            "create table if not exists T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISUNION char(1))",
            "create table if not exists T_Org_Admin (FID varchar(44), FLAYERTYPEID varchar(44))",
            "create table if not exists T_ORG_LAYERTYPE (FID varchar(44), FNAME_L2 varchar(80))",
            "delete from T_ORG_BASEUNIT", "delete from T_Org_Admin", "delete from T_ORG_LAYERTYPE",
            // org 02 is named like another org's number
            "insert into T_ORG_BASEUNIT values ('o1', '01', '总部', '0'), ('o2', '02', '03', '0'), ('o9', '09', '合并范围', '1')",
            "insert into T_Org_Admin values ('o1', 'l1'), ('o2', 'l2')",
            "insert into T_ORG_LAYERTYPE values ('l1', '公司'), ('l2', '部门')");
        save("isc_database_link", 3_000_000_001L, "number", "OBTAIN");
        save("dmw_eas_org", 3_000_500_001L, "number", "01", "name", "旧总部");
        save("dmw_eas_org", 3_000_500_003L, "number", "03", "name", "三部");
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void fetchedOrgsReplaceThoseWithTheSameNumber() {
        TaskInfo task = TestData.runTask(EasObtainDataTask.class, params());

        assertEquals("COMPLETED", task.getStatus());
        assertEquals(100, task.getProgress());
        Map<String, DynamicObject> orgs = new TreeMap<>();
        for (DynamicObject org : QueryServiceHelper.query("dmw_eas_org", "id, number, name, abbrname, orgform, status, enable", null)) {
            orgs.put(org.getString("number"), org);
        }
        // 09 is left out by the query, 03 stays because nothing fetched carries that number, and
        // 02 is added; org 02's name 03 does not touch record 03, so matching goes by number.
        assertEquals("[01, 02, 03]", orgs.keySet().toString());
        assertEquals("总部", orgs.get("01").getString("name"));
        assertEquals("公司", orgs.get("01").getString("orgform"));
        // ORG_SQL selects no fsimplename column, and the saved abbrname comes back empty.
        assertEquals("", orgs.get("01").getString("abbrname"));
        assertEquals("C", orgs.get("01").getString("status"));
        assertEquals(true, orgs.get("01").getBoolean("enable"));
        assertEquals("部门", orgs.get("02").getString("orgform"));
        // Record 03 keeps its original id, so an unmatched platform org is left in place.
        assertEquals(3_000_500_003L, orgs.get("03").getLong("id"));
    }

    @Test
    void saveRefusedByTheDatabaseFailsTheTaskWithItsMessage() {
        // The constraint rejects the name 总部, which the fetched org 01 carries, so the save fails.
        DB.execute(DBRoute.of("imsc"), "alter table t_dmw_eas_org add constraint eas_org_name check (fname <> '总部')", null);

        TaskInfo task = TestData.runTask(EasObtainDataTask.class, params());

        assertEquals("FAILED", task.getStatus());
        assertEquals("查询的EAS数据保存出错。", task.getFailureReason());
        assertEquals("查询的EAS数据保存出错。", ScheduleHelper.getTaskCustomData(task).get("errmsg"));
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("sql", ORG_SQL);
        params.put("countsql", null);
        params.put("dbLinkId", 3_000_000_001L);
        params.put("eastablename", "dmw_eas_org");
        // Both lists are JSON arrays matched by index: fnumber to number, fname_l2 to name,
        // fsimplename to abbrname and typename to orgform.
        params.put("xhFields", "[\"number\",\"name\",\"abbrname\",\"orgform\"]");
        params.put("easFields", "[\"fnumber\",\"fname_l2\",\"fsimplename\",\"typename\"]");
        return params;
    }
}
