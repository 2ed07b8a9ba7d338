/*
 * Drives the import task form end to end through the host. The fixture saves a scheme with two
 * targets. Each test then makes a task from the scheme list, uploads a workbook, saves the task,
 * clicks execute and ticks the progress page. The assertions read back the stored task, its
 * entries and field subentries, the rows in the target entities, the import log and the execution
 * report. data() saves the fixture records and logs in as the scheme's owner, so every task made
 * here has that user as creator; reset() runs Platform.reset after each test.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The import task: made from a scheme, executed through its progress page.
 */
class MultiImpTaskEditPluginTest {

    @BeforeEach
    void data() {
        TaskFixture.create();
        // The logged-in user becomes the task's creator, which createsATaskFromAScheme checks
        // through creator.id and through the list showing only this user's task.
        Session.login(SchemeFixture.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** A task made from the scheme list holds the scheme's objects in importcode order and the data file; each user sees his own tasks. */
    @Test
    void createsATaskFromAScheme() {
        // task() opens the scheme list, selects the fixture scheme, clicks createtask, uploads the
        // file into attachmentpanelap and saves, so the form already has a primary key.
        FormView task = TaskFixture.task("期初.v1.xlsx", TaskFixture.unitsAndSettlements());
        long id = (Long) task.getModel().getDataEntity().getPkValue();
        DynamicObject saved = TestData.load("dmw_imptask", id);
        // Each entry is rendered as target formid:sheet:execstatus:field count. The scheme stores
        // the settlement row first, yet units come first here, so the task orders its entries
        // rather than copying the scheme's order; both start in status A with the fixture's two
        // field mappings.
        assertEquals(List.of("bd_measureunits:单位:A:2", "bd_settlementtype:结算方式:A:2"), saved.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("billentity.target_formid") + ":" + e.getString("sourcesheet") + ":" + e.getString("execstatus") + ":"
                        + e.getDynamicObjectCollection("subentryentity").size()).toList());
        assertEquals(List.of("期初方案", "A", SchemeFixture.USER), List.of(saved.getString("name"), saved.getString("impstatus"), saved.getLong("creator.id")));
        assertEquals("期初.v1.xlsx", AttachmentServiceHelper.getAttachments("dmw_imptask", id, "attachmentpanelap").get(0).get("name"));

        // Saved straight into storage under the other user, so the list below must filter it out
        // and keep only this user's task.
        TestData.save("dmw_imptask", 5_000_011_301L, "name", "别人的任务", "creator", SchemeFixture.OTHER);
        ListView list = Host.openList("dmw_imptask");
        assertEquals(List.of(id), list.getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    /** Execute: the progress page runs the import job to the end; both targets hold their rows, the task, its log and report follow. */
    @Test
    void executesATask() {
        FormView task = TaskFixture.task("期初.v1.xlsx", TaskFixture.unitsAndSettlements());
        long id = (Long) task.getModel().getDataEntity().getPkValue();
        // executed() clicks exectask and ticks the progress page twice before returning it.
        FormView progress = TaskFixture.executed(task);

        // The checks cover the title, 100%, two objects in total with two succeeded, none failed
        // and none waiting, and a page that closed itself; with one failure in
        // failsObjectsWithoutData the page stays open.
        assertEquals(List.of("任务执行完毕", "100%", "共2个业务对象：", "2", "0", "0", true),
                List.of(progress.ui("title").get("text"), progress.ui("progress").get("text"), progress.ui("totalcount").get("text"),
                        progress.ui("successcount").get("text"), progress.ui("failcount").get("text"), progress.ui("waitcount").get("text"),
                        progress.isClosed()));
        assertEquals(List.of("KG:千克", "M:米"), rows("bd_measureunits"));
        // The settlement name comes only from the fixture formula S2.B&S2.A, so name 现金 followed
        // by code JS01 gives 现金JS01.
        assertEquals(List.of("JS01:现金JS01"), rows("bd_settlementtype"));
        DynamicObject saved = TestData.load("dmw_imptask", id);
        // The open form's model also shows C, so execution updates the form as well as the stored
        // task.
        assertEquals(List.of("C", "C"), List.of(saved.getString("impstatus"), task.getModel().getValue("impstatus")));
        // cnt counts imported rows per entry: the units sheet has two data rows (KG, M) and the
        // settlement sheet has one (JS01).
        assertEquals(List.of("C:2:0", "C:1:0"), saved.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("execstatus") + ":" + e.getInt("cnt") + ":" + e.getInt("failcnt")).toList());

        DynamicObject log = TestData.load("bos_importlog", saved.getDynamicObjectCollection("entryentity").get(0).getLong("faillogid"));
        assertEquals(List.of("1", 2, 0), List.of(log.getString("importstatus"), log.getInt("total"), log.getInt("failed")));
        // The report is keyed by taskno = task id; totalsuccesscnt 3 is the 2 unit rows plus the 1
        // settlement row.
        DynamicObject report = BusinessDataServiceHelper.loadSingle("dmw_task_excute_report", new QFilter[] {new QFilter("taskno", "=", id)});
        assertEquals(List.of("A", 3, 0), List.of(report.getString("impstatus"), report.getInt("totalsuccesscnt"), report.getInt("totalfailcnt")));
    }

    /**
     * A task without a data file fails its objects; a file without rows for one target fails that one with its reason, the
     * other imports; an object without field mappings fails its conversion.
     */
    @Test
    void failsObjectsWithoutData() {
        // With null content task() uploads nothing, and execute() is used without ticks because
        // the page reports the missing attachment straight away and both entries end in D.
        FormView bare = TaskFixture.task(null, null);
        FormView progress = TaskFixture.execute(bare);
        assertEquals(List.of("附件信息获取失败，无法进行模板数据下载"), Host.notices(progress, "error"));
        assertEquals(List.of("D", "D"), entries(bare).stream().map(e -> e.getString("execstatus")).toList());
        Host.close(progress);

        // This workbook holds only the 单位 sheet, so the settlement entry finds no rows and fails
        // while units import.
        FormView task = TaskFixture.task("units.xlsx", TestData.xlsx(new String[] {"单位", "编码|名称", "KG|千克"}));
        progress = TaskFixture.executed(task);
        assertEquals(List.of("任务执行完毕", "1", "1", false), List.of(progress.ui("title").get("text"),
                progress.ui("successcount").get("text"), progress.ui("failcount").get("text"), progress.isClosed()));
        // The regex keeps only the 导入失败, 总数：0 part of a failure reason; the succeeded entry has an
        // empty reason that does not match, which leaves C: as it is.
        assertEquals(List.of("C:", "D:导入失败, 总数：0"), entries(task).stream()
                .map(e -> e.getString("execstatus") + ":" + e.getString("failreason").replaceAll("(?s).*：(导入失败, 总数：0).*", "$1")).toList());
        assertEquals(List.of("KG:千克"), rows("bd_measureunits"));

        DynamicObject unmapped = TestData.load("dmw_imptask", (Long) task.getModel().getDataEntity().getPkValue());
        // The first entry (units, after ordering) loses all its field mappings in storage, so the
        // rerun of the same task fails that entry at template conversion.
        unmapped.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").clear();
        TestData.save(unmapped);
        TaskFixture.executed(task);
        assertEquals("D:模板转换过程异常：分录无任何的匹配字段!", entries(task).get(0).getString("execstatus") + ":" + entries(task).get(0).getString("failreason"));
    }

    /** A data file that is no workbook fails the job: its progress page ends with the error and the objects fail. */
    @Test
    void showsAFailedJob() {
        FormView task = TaskFixture.task("units.xlsx", "no workbook".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        FormView progress = TaskFixture.executed(task);
        // The expected text includes its two trailing spaces, because the assertion compares the
        // whole string.
        assertEquals(List.of("任务执行出错，详情请查阅日志  "), Host.notices(progress, "error"));
        assertEquals(List.of("D:任务执行失败，业务对象未导入。", "D:任务执行失败，业务对象未导入。"),
                entries(task).stream().map(e -> e.getString("execstatus") + ":" + e.getString("failreason")).toList());
    }

    /**
     * Reloads the task from storage on each call, so results show the saved state and not the open
     * form's model.
     */
    private static List<DynamicObject> entries(FormView task) {
        return TestData.load("dmw_imptask", (Long) task.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("entryentity");
    }

    private static List<String> rows(String entity) {
        // Loads every row of the entity sorted by number as number:name, and gives an empty list
        // when there are none.
        return BusinessDataServiceHelper.load(entity, "number, name", new QFilter[0], "number").length == 0 ? List.of()
                : java.util.Arrays.stream(BusinessDataServiceHelper.load(entity, "number, name", new QFilter[0], "number"))
                .map(o -> o.getString("number") + ":" + o.getString("name")).toList();
    }
}
