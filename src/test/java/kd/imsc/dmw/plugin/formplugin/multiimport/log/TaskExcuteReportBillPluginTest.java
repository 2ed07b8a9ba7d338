/*
 * Tests the execution report of an imported task: the report list shows only the current user's
 * reports, a report links to its task and to each entity's import log, and another user opening it
 * is turned away. The setup runs TaskFixture.create and logs in as SchemeFixture.USER; the test
 * executes a task, finds the report written for it by taskno, and opens it through the list and
 * directly through a BillShowParameter built by report.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import kd.imsc.dmw.plugin.formplugin.multiimport.task.TaskFixture;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The execution report of an executed task: its list, the report with its import logs, and a stranger refused.
 */
class TaskExcuteReportBillPluginTest {

    @BeforeEach
    void data() {
        TaskFixture.create();
        Session.login(SchemeFixture.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void opensTheReportItsLogAndItsTask() {
        FormView task = TaskFixture.task("期初.xlsx", TaskFixture.unitsAndSettlements());
        TaskFixture.executed(task);
        Object taskId = task.getModel().getDataEntity().getPkValue();
        // The report of the executed task is found by its taskno, which holds the task's pk.
        Object reportId = BusinessDataServiceHelper.loadSingle("dmw_task_excute_report", new QFilter[] {new QFilter("taskno", "=", taskId)}).getPkValue();
        // A report created by another user, which the list must leave out.
        TestData.save("dmw_task_excute_report", 5_000_011_401L, "billno", "R-OTHER", "creator", SchemeFixture.OTHER);

        ListView reports = Host.openList("dmw_task_excute_report");
        // Only the current user's own report appears in the list.
        assertEquals(List.of(reportId), reports.getRows().stream().map(DynamicObject::getPkValue).toList());
        // The task number hyperlink opens the task form for the same task pk.
        Host.hyperlink(reports, "taskno_number", reportId);
        FormView opened = Host.child(reports);
        assertEquals(List.of("dmw_imptask", taskId), List.of(opened.getEntityId(), opened.getModel().getDataEntity().getPkValue()));

        FormView report = Host.open(report(reportId));
        // Each detail row pairs an entity with status "A" and its success count; sorting makes the
        // check independent of row order.
        assertEquals(List.of("bd_measureunits:A:2", "bd_settlementtype:A:1"), report.getModel().getEntryEntity("task_details").stream()
                .map(r -> r.getString("billentityno") + ":" + r.getString("execstatus") + ":" + r.getInt("successcnt")).sorted().toList());
        // The measure-unit row index is worked out because the detail order is not fixed.
        int row = "bd_measureunits".equals(report.getModel().getEntryEntity("task_details").get(0).getString("billentityno")) ? 0 : 1;
        Host.hyperLinkClick(report, "task_details", "implog", row);
        DynamicObject log = Host.child(report).getModel().getDataEntity();
        // The log link opens a bos_importlog whose status is "1" and whose total is 2, matching
        // the two measure units imported.
        assertEquals(List.of("bos_importlog", "1", 2), List.of(Host.child(report).getEntityId(), log.getString("importstatus"), log.getInt("total")));

        // After logging in as the other user, opening the same report closes the form with an
        // access-denied error.
        Session.login(SchemeFixture.OTHER, 0L);
        FormView refused = Host.open(report(reportId));
        assertEquals(List.of(true, List.of("你无该数据的访问权限。")), List.of(refused.isClosed(), Host.notices(refused, "error")));
    }

    /**
     * Builds the show parameter that opens one report by its pk.
     */
    private static BillShowParameter report(Object id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_task_excute_report");
        p.setPkId(id);
        return p;
    }
}
