/*
 * Tests that drive the EAS migration guide the way a user does: creating a project step by step,
 * running and retrying checks, repairing a failed check, running the migration, and the guards on
 * changing a project that has already been checked or migrated. Setup creates the guide data for
 * EAS database "GUIDE" and logs in. Teardown drops every object in that database, so tables a test
 * creates do not carry over. Most tests save a project with EasGuideData.project, open it through
 * openFromList, act through Host clicks, ticks and answers, and read results back from the form
 * model or from the saved project.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import standin.Host;
import standin.Platform;
import standin.Session;
import standin.Tasks;

/**
 * The migration guide (dmw_userguide_eas) played as a user does.
 */
class UserguideEASEditPluginTest {


    @BeforeEach
    void data() {
        EasGuideData.create("GUIDE");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        // Tables such as T_BD_MeasureUnit are created inside tests, so dropping them first keeps
        // each test's EAS data to itself.
        TestData.eas("GUIDE", "drop all objects");
        Platform.reset();
    }

    /** Model, base info (refused once with a required field empty), scheme, save. */
    @Test
    void createsAProjectWithTheWizard() {
        // A new project starts from the list's tblnew button and opens the guide as a child form.
        ListView list = Host.openList("dmw_project_eas");
        Host.itemClick(list, "tblnew", null);
        FormView guide = Host.child(list);
        DynamicObjectCollection matrix = guide.getModel().getEntryEntity("entryentity");
        // The model matrix marks the first row with "√" and the second with "×" in column gl_d.
        assertEquals(List.of("√", "×"), List.of(matrix.get(0).getString("gl_d"), matrix.get(1).getString("gl_d")));

        // The guide returns to its first tab, and next is refused there with one message naming
        // both empty required fields.
        Host.click(guide, "reinitializecard");
        assertEquals("tabpageap1", guide.ui("guidecontent").get("current"));
        Host.click(guide, "btnnext");
        assertEquals(List.of("请填写 “项目名称” “集成连接配置” 。"), Host.notices(guide, "error"));
        assertEquals("tabpageap1", guide.ui("guidecontent").get("current"));

        Host.setValue(guide, "projectname", "演示项目");
        Host.setValue(guide, "dblink", EasGuideData.LINK);
        // Both confirmation checkboxes are ticked before next; the test does not show whether next
        // would pass without them.
        Host.setValue(guide, "confirmxhbackup", true);
        Host.setValue(guide, "migrateillustrate", true);
        Host.click(guide, "btnnext");
        Host.pick(Host.f7(guide, "migratescheme"), EasGuideData.SCHEME);
        // The organisation tables must exist in the EAS database before geteasorgdata reads them;
        // the admin and layer-type tables stay empty.
        TestData.eas("GUIDE",
            "create table T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_ORG_BASEUNIT values ('o1', '01', '集团'), ('o2', '0101', '华东公司')",
            "create table T_Org_Admin (FID varchar(44), FLAYERTYPEID varchar(44))",
            "create table T_ORG_LAYERTYPE (FID varchar(44), FNAME_L2 varchar(80))");
        ListView orgs = Host.f7(guide, "easorgrangef7");
        Host.click(orgs, "geteasorgdata");
        assertEquals(List.of("EAS组织信息已成功获取"), Host.notices(orgs, "success"));
        Object[] orgIds = orgs.getRows().stream().map(DynamicObject::getPkValue).toArray();
        // Every fetched organisation is picked, and their ids later appear in easorgrange_tag.
        Host.pick(orgs, orgIds);
        Host.click(guide, "btnnext");
        // Next on the scheme tab asks for confirmation; answering Yes saves the project and moves
        // to tabpageap3.
        Host.answer(guide, MessageBoxResult.Yes);

        assertEquals("tabpageap3", guide.ui("guidecontent").get("current"));
        assertEquals(List.of("保存项目成功。"), Host.notices(guide, "success"));
        DynamicObject project = BusinessDataServiceHelper.loadSingle("dmw_project_eas",
                new QFilter[] {new QFilter("name", "=", "演示项目")});
        assertNotNull(project);
        // The number shown in the label is the number saved, and it carries the DMW_PROJECT_EAS-
        // prefix.
        assertEquals(List.of(guide.ui("projectnumlab").get("text"), "A", "A"),
                List.of(project.getString("number"), project.getString("projectstatus"), project.getString("migrationmodel")));
        assertTrue(project.getString("number").startsWith("DMW_PROJECT_EAS-"));
        // Each picked id is followed by a comma, including the last one.
        assertEquals(orgIds[0] + "," + orgIds[1] + ",", project.getString("easorgrange_tag"));
        DynamicObject object = project.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(List.of(EasGuideData.OBJECT, "isc_data_copy_trigger", EasGuideData.TRIGGER, "A"), List.of(
                object.get("migrateobject_id"), object.get("integrattype"), object.get("startscheme_id"), object.get("migratestatus")));
        DynamicObject check = project.getDynamicObjectCollection("checktreeentryentity").get(0);
        // The check row's repairids holds the repair id as text, not as a number.
        assertEquals(List.of(EasGuideData.CHECK_ITEM, "A", String.valueOf(EasGuideData.REPAIR)),
                List.of(check.get("checkitem_id"), check.get("checkstatus"), check.get("repairids")));
    }

    /** One failed migration row is marked complete; the project is then complete. */
    @Test
    void marksOneMigrationRowComplete() {
        // A saved project whose status lets the guide open straight on the migration tab with two
        // migration rows.
        EasGuideData.project("F", "D", "C", "D");
        FormView guide = openFromList();
        assertEquals("tabpageap4", guide.ui("guidecontent").get("current"));

        // The first row is refused with a tip, because only failed or partly successful rows may
        // be marked complete.
        Host.operate(guide, "migtreeentryentity", 0, "markcomplete");
        assertEquals(List.of("仅允许标记完成迁移失败、部分成功的集成方案/服务流程"), Host.notices(guide, "tip"));
        Host.operate(guide, "migtreeentryentity", 1, "markcomplete");

        DynamicObjectCollection rows = guide.getModel().getEntryEntity("migtreeentryentity");
        // Only the second row becomes "G"; once every row is done, both labels and the saved
        // project status show completion.
        assertEquals(List.of("C", "G"), List.of(rows.get(0).getString("migratestatus"), rows.get(1).getString("migratestatus")));
        assertEquals(List.of("迁移完成", "迁移完成"), List.of(guide.ui("statuslabel").get("text"), guide.ui("execstatuslab").get("text")));
        assertEquals("G", BusinessDataServiceHelper.loadSingle(EasGuideData.PROJECT, "dmw_project_eas").getString("projectstatus"));
    }

    /** Start the checks, the task runs, the grid and status follow; retry one row, ignore another. */
    @Test
    void runsTheChecksThenRetriesOneRowAndIgnoresAnother() {
        // Each table holds two rows with the same number, so both duplicate checks fail on the
        // first run.
        TestData.eas("GUIDE",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit values ('u1', 'KG', '千克'), ('u2', 'KG', '公斤')",
            "create table T_BD_SettlementType (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_SettlementType values ('s1', '01', '现金'), ('s2', '01', '支票')");
        EasGuideData.checkItem(5_000_006_002L, "CHK02", "SettlementDuplCheckPlugin");
        DynamicObject project = EasGuideData.project("A", "A", "A");
        // An empty checktaskid means no check task is running when the guide opens.
        project.set("checktaskid", "");
        // A second check row for the settlement-type check item, so the grid has two checks to
        // run.
        DynamicObject second = project.getDynamicObjectCollection("checktreeentryentity").addNew();
        second.set("checkitem", 5_000_006_002L);
        second.set("checkstatus", "A");
        TestData.save(project);
        FormView guide = openFromList();
        Host.click(guide, "btnnext");
        assertEquals("tabpageap3", guide.ui("guidecontent").get("current"));
        // One poll before starting, with no task yet.
        Host.tick(guide);

        // Starting the checks runs the task; the next poll writes "C" to both rows, with a label
        // of failure and a progress of 0.
        Host.click(guide, "startcheck");
        assertEquals(List.of("迁移项检查运行成功"), Host.notices(guide, "success"));
        Host.tick(guide);
        assertEquals(List.of("C", "C"), checkStatuses(guide));
        assertEquals(List.of("未通过", 0), List.of(guide.ui("statuslabel").get("text"), guide.ui("check_progressbar_show").get("percent")));

        // Removing one duplicate makes the retry of row 0 pass with status "D" while row 1 stays
        // "C".
        TestData.eas("GUIDE", "delete from T_BD_MeasureUnit where FID = 'u2'");
        Host.operate(guide, "checktreeentryentity", 0, "check");
        Host.tick(guide);
        assertEquals(List.of("D", "C"), checkStatuses(guide));

        // Ignoring row 1 gives it "E"; with one row passed and one ignored, the whole check counts
        // as passed at 100 and the project status becomes "D".
        Host.operate(guide, "checktreeentryentity", 1, "ignorecheck");
        Host.tick(guide);
        assertEquals(List.of("D", "E"), checkStatuses(guide));
        assertEquals(List.of("检查通过", 100), List.of(guide.ui("statuslabel").get("text"), guide.ui("check_progressbar_show").get("percent")));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(EasGuideData.PROJECT, "dmw_project_eas").getString("projectstatus"));
    }

    /** Choose the repair method, confirm the one-click repair, it runs, row and log follow; hand-fix page. */
    @Test
    void repairsAFailedCheckRow() {
        TestData.eas("GUIDE",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit values ('u1', 'KG', '千克'), ('u2', 'KG', '公斤')");
        DynamicObject item = BusinessDataServiceHelper.loadSingle(EasGuideData.CHECK_ITEM, "dmw_checkitem_eas");
        // Two repair methods are added to the check item: type "A" repairs through a plugin, and
        // type "B" is a manual fix on page "eas".
        DynamicObject other = item.getDynamicObjectCollection("entryentity").addNew();
        other.set("checkrepairtype", "A");
        other.set("repairillust", "按名称合并");
        other.set("issupportrepair", true);
        other.set("repairplugin", "kd.imsc.dmw.engine.eas.core.ext.repairitems.base.UserNameVertifyRepairPlugin");
        DynamicObject manual = item.getDynamicObjectCollection("entryentity").addNew();
        manual.set("checkrepairtype", "B");
        manual.set("repairillust", "在EAS中手工修改");
        manual.set("repairpage", "eas");
        TestData.save(item);
        // A failed check log whose error ids u1 and u2 belong to the duplicate measure units;
        // stored as JSON on the check row, it feeds the hand-fix page.
        CheckItemLog log = new CheckItemLog(false, "EAS系统中计量单位编码重复。");
        log.setEasTableName("T_BD_MeasureUnit");
        log.getErrorEasIds().put("EAS系统中计量单位编码重复。", List.of("u1", "u2"));
        DynamicObject project = EasGuideData.project("C", "C", "A");
        project.getDynamicObjectCollection("checktreeentryentity").get(0).set("checkResultResponse_tag", JSON.toJSONString(log));
        TestData.save(project);
        FormView guide = openFromList();

        // Clicking the repair description opens the method picker; the chosen row is found by name
        // because the row order is not fixed.
        Host.cellClick(guide, "checktreeentryentity", "repairillust", 0);
        FormView methods = Host.child(guide);
        Host.selectRows(methods, "repairmethodentryentity", rowNamed(methods, "按名称合并"));
        Host.click(methods, "btnok");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(EasGuideData.PROJECT, "dmw_project_eas");
        // OK saves at once: repairids becomes the picked method row's pk as text, and the
        // description is copied.
        assertEquals(List.of(String.valueOf(other.getPkValue()), "按名称合并"), List.of(checkRow(saved, "repairids"), checkRow(saved, "repairillust")));

        // The repair cell first asks for confirmation; OK opens the progress form, and two polls
        // finish the repair and close it.
        Host.cellClick(guide, "checktreeentryentity", "repaircolumn_show", 0);
        Host.click(Host.child(guide), "btnok");
        FormView progress = Host.child(guide);
        assertEquals("dmw_exec_progress", progress.getEntityId());
        Host.tick(progress);
        Host.tick(progress);
        assertTrue(progress.isClosed());
        DynamicObject row = guide.getModel().getEntryEntity("checktreeentryentity").get(0);
        // The row shows repair status "A" and a "查看" link to the log that was written.
        assertEquals(List.of("A", "查看"), List.of(row.getString("repairstatus"), row.getString("repairlog_show")));
        DynamicObject repairLog = BusinessDataServiceHelper.loadSingle("dmw_repair_log",
                new QFilter[] {new QFilter("checkitem", "=", EasGuideData.CHECK_ITEM)});
        assertEquals(List.of("A", EasGuideData.PROJECT, "按名称合并"), List.of(repairLog.getString("repairstatus"),
                repairLog.get("migrateproject_id"), repairLog.getString("repairillust")));
        Host.cellClick(guide, "checktreeentryentity", "repairlog_show", 0);
        // The log link opens the repair log record that belongs to this project and check item.
        assertEquals(repairLog.getPkValue(), ((DynamicObject) Host.child(guide).getModel().getDataEntity()).getPkValue());
        Host.close(Host.child(guide));
        ListView logs = Host.openList("dmw_repair_log");
        // Following the project link from the repair log list brings the already open guide back
        // into focus rather than opening another one.
        Host.hyperlink(logs, "migrateproject_number", repairLog.getPkValue());
        assertEquals(Boolean.TRUE, guide.ui("dmw_userguide_eas").get("activated"));

        // Switching row 0 to the manual type opens the picker again; the only method listed is the
        // manual one.
        Host.setValue(guide, "checkrepairtype", "B", 0);
        FormView manualMethods = Host.child(guide);
        Host.selectRows(manualMethods, "repairmethodentryentity", 0);
        Host.click(manualMethods, "btnok");
        Host.cellClick(guide, "checktreeentryentity", "repaircolumn_show", 0);
        FormView handFix = Host.child(guide);
        assertEquals("dmw_hand_fix", handFix.getEntityId());
        // The hand-fix page lists the EAS rows named in the check log, read back with number and
        // name; sorting makes the comparison independent of order.
        assertEquals(List.of("u1:KG:千克", "u2:KG:公斤"), handFix.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("id") + ":" + r.getString("number") + ":" + r.getString("name")).sorted().toList());
    }

    /** Run the migration from the wizard, then read the row statuses and logs. */
    @Test
    void runsTheMigrationAndShowsTheRowsAndLogs() {
        // A disabled trigger, so starting the second migration row fails.
        TestData.save("isc_data_copy_trigger", 5_000_004_002L, "number", "TRG02", "enable", false, "data_copy", 5_000_004_801L);
        DynamicObject project = EasGuideData.project("D", "D", "A", "A");
        // The second row's start scheme is set to the disabled trigger, while the first keeps the
        // guide's default trigger.
        project.getDynamicObjectCollection("treeentryentity").get(1).set("startscheme", 5_000_004_002L);
        TestData.save(project);
        FormView guide = openFromList();
        Host.click(guide, "btnnext");
        assertEquals("tabpageap4", guide.ui("guidecontent").get("current"));

        Host.click(guide, "startmigrate");
        Host.tick(guide);

        DynamicObjectCollection rows = guide.getModel().getEntryEntity("migtreeentryentity");
        // The rows end as "C" and "D"; the failed row's log begins with the trigger-not-enabled
        // message, and the test prints the whole log if that assertion fails.
        assertEquals(List.of("C", "D"), List.of(rows.get(0).getString("migratestatus"), rows.get(1).getString("migratestatus")));
        assertTrue(rows.get(1).getString("migratelog").startsWith("启动方案TRG02未启用"), rows.get(1).getString("migratelog"));
        assertEquals(List.of("迁移失败", "迁移失败"), List.of(guide.ui("statuslabel").get("text"), guide.ui("execstatuslab").get("text")));
        assertEquals(50, guide.ui("exec_progressbar_show").get("percent"));
        // After one failed row, the saved project status is "F".
        assertEquals("F", BusinessDataServiceHelper.loadSingle(EasGuideData.PROJECT, "dmw_project_eas").getString("projectstatus"));
        // The execution-log operation opens a list holding only row 0's execution, found through
        // iscexcutionid, in state "S".
        Host.operate(guide, "migtreeentryentity", 0, "toisclog");
        ListView executions = (ListView) Host.child(guide);
        assertEquals(List.of(rows.get(0).getString("iscexcutionid")), executions.getRows().stream().map(r -> String.valueOf(r.getPkValue())).toList());
        assertEquals("S", executions.getRows().get(0).getString("state"));
    }

    /** The row of the repair method dialog with this name. */
    private static int rowNamed(FormView methods, String name) {
        // Returns -1 when no row has that name, because of indexOf.
        return methods.getModel().getEntryEntity("repairmethodentryentity").stream().map(r -> r.getString("name")).toList().indexOf(name);
    }

    /**
     * Reads a field from the first check row of a loaded project.
     */
    private static String checkRow(DynamicObject project, String field) {
        return project.getDynamicObjectCollection("checktreeentryentity").get(0).getString(field);
    }

    /** A change to a checked project asks first; cancelled, a first-time value is cleared again. */
    @Test
    void cancellingAChangeOfACheckedProjectClearsAFirstValue() {
        EasGuideData.project("D", "D", "A");
        FormView guide = openFromList();

        // Changing a field of a checked project asks first, because the change would reset the
        // check status.
        Host.setValue(guide, "begindate", new java.util.Date());
        assertEquals(List.of("修改迁移信息将重置迁移检查状态，请确认是否修改。"), Host.notices(guide, "confirm"));
        // Answering No puts the field back; begindate was empty before, so it is null again and
        // the status label stays "检查通过".
        Host.answer(guide, MessageBoxResult.No);

        assertEquals(null, guide.getModel().getValue("begindate"));
        assertEquals("检查通过", guide.ui("statuslabel").get("text"));
    }

    /** A migrated project refuses a new migration model at once and keeps its model and status. */
    @Test
    void aMigratedProjectKeepsItsMigrationModel() {
        EasGuideData.project("F", "D", "C");
        FormView guide = openFromList();

        // Choosing another migration model on a migrated project is refused with an error and no
        // confirmation, and both model and status stay unchanged.
        Host.click(guide, "historymigrationcard");

        assertEquals(List.of("已进行迁移，不可修改迁移模式，请新增或复制项目进行处理。"), Host.notices(guide, "error"));
        assertEquals(List.of(), Host.notices(guide, "confirm"));
        assertEquals(List.of("A", "F"), List.of(guide.getModel().getValue("migrationmodel"), status()));
    }

    /** A check that is only queued keeps checking; one queued over five minutes fails the check. */
    @Test
    void aQueuedCheckFailsOnlyAfterFiveMinutes() {
        DynamicObject project = EasGuideData.project("B", "F", "A");
        // The project points at a task id that Tasks.of registers as queued.
        project.set("checktaskid", "queued");
        TestData.save(project);
        Tasks.of("queued");
        FormView guide = openFromList();

        Host.tick(guide);
        // A queued task within the limit keeps the label at checking, and the project stays "B".
        assertEquals(List.of("检查中", "B"), List.of(guide.ui("checkstatuslab").get("text"), status()));

        // Moving the dispatch time back six minutes crosses the five-minute wait, so the next poll
        // fails the check, shows the error and sets status "C".
        Tasks.of("queued").dispatchTime -= 6 * 60 * 1000;
        Host.tick(guide);
        assertEquals(List.of("检查任务执行失败:任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转"),
                Host.notices(guide, "error"));
        assertEquals(List.of("检查不通过", "C"), List.of(guide.ui("checkstatuslab").get("text"), status()));
    }

    /**
     * Reloads the saved project and returns its status, so assertions read the stored value and
     * not the form's.
     */
    private static String status() {
        return BusinessDataServiceHelper.loadSingle(EasGuideData.PROJECT, "dmw_project_eas").getString("projectstatus");
    }

    private static List<String> checkStatuses(FormView guide) {
        return guide.getModel().getEntryEntity("checktreeentryentity").stream().map(r -> r.getString("checkstatus")).toList();
    }

    /**
     * Opens the project list and follows the number hyperlink of EasGuideData.PROJECT; the guide
     * opened as its child form is returned.
     */
    private static FormView openFromList() {
        ListView list = Host.openList("dmw_project_eas");
        Host.hyperlink(list, "number", EasGuideData.PROJECT);
        return Host.child(list);
    }
}
