/*
 * Runs the task-assignment form that opens as a child either from the project list's taskassign
 * item or from a detail's tbassign item. The rows helper fills its entryentity with org and
 * reporter pairs, and the test saves or grants. Results are then read back from storage: collect
 * gives each detail's collect rows as org:reporter:status strings, and granted gives the orgs
 * where a user holds the role. CollectFixture.create seeds the data before each test and
 * Platform.reset clears it afterwards, so no test sees another's data. ProjectDetailBaseTest
 * reuses collect.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D1;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D2;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.ORG_A;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.ORG_B;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.PROJECT;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R1;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R2;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R3;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;

/**
 * Task assignment: reporters of orgs for the collect details, from the project list and from one detail; quick grant.
 */
class ProjectAuthFormTest {

    @BeforeEach
    void data() {
        CollectFixture.create();
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** From the list: one reporter for two orgs on both rows; an org named twice on a row without it gives one row. */
    @Test
    void assignsReportersOfAProject() {
        ListView list = Host.openList("dmw_project_all");
        Host.select(list, PROJECT);
        Host.itemClick(list, "tblassign", "taskassign");
        FormView auth = Host.child(list);
        // Two pairs give two rows. Both details already have one row each for ORG_A and ORG_B, so
        // saving changes the reporter of those rows and adds none.
        rows(auth, ORG_A, R3, ORG_B, R3);
        Host.itemClick(auth, "bar_save", "save");
        // The success notice appears on the parent list, not on the assignment form, because the
        // form is already closed by then.
        assertEquals(List.of("任务分配成功。"), Host.notices(list, "success"));
        assertEquals(true, auth.isClosed());
        assertEquals(List.of("组织A:提报人三:1", "组织B:提报人三:1"), collect(D1));
        assertEquals(List.of("组织A:提报人三:1", "组织B:提报人三:1"), collect(D2));

        Host.select(list, PROJECT);
        Host.itemClick(list, "tblassign", "taskassign");
        auth = Host.child(list);
        // D2's collect rows are emptied in storage after the form opened, so this save has to add
        // rows to D2 rather than change existing ones.
        DynamicObject d2 = TestData.load("dmw_projectdetail", D2);
        d2.getDynamicObjectCollection("collectresultentry").clear();
        TestData.save(d2);
        // ORG_A is named twice, with R1 then R2, and the later pair wins. D2 goes from empty to
        // [A:R2]. D1 goes from [A:R3, B:R3] to [A:R2, B:R3], and its ORG_B row is untouched.
        rows(auth, ORG_A, R1, ORG_A, R2);
        Host.itemClick(auth, "bar_save", "save");
        assertEquals(List.of("组织A:提报人二:1"), collect(D2));
        assertEquals(List.of("组织A:提报人二:1", "组织B:提报人三:1"), collect(D1));
    }

    /** From one detail: titled as a new assignment, the detail refreshes; a finished project is refused. */
    @Test
    void assignsReportersOfOneDetail() {
        FormView detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tbassign", "taskassign");
        FormView auth = Host.child(detail);
        assertEquals(List.of("新增任务分配", List.of(D1)), List.of(auth.ui("dmw_project_auth").get("title"),
                (Object) auth.getFormShowParameter().getCustomParam("projectdetailid")));
        // Only ORG_B is assigned, so D1's ORG_A row keeps reporter one and only the ORG_B row
        // changes to R3.
        rows(auth, ORG_B, R3);
        Host.itemClick(auth, "bar_save", "save");
        assertEquals(List.of("组织A:提报人一:1", "组织B:提报人三:1"), collect(D1));
        // Row 1 is read from the open detail page, not from storage, which shows the page reloads
        // its rows after the child form saves.
        assertEquals(R3, detail.getModel().getEntryRowEntity("collectresultentry", 1).getLong("reportorid.id"));

        // Once the project status is "C", the save is refused on the assignment form itself, and
        // D1's rows stay as they were.
        CollectFixture.projectStatus("C");
        Host.itemClick(detail, "tbassign", "taskassign");
        auth = Host.child(detail);
        rows(auth, ORG_B, R1);
        Host.itemClick(auth, "bar_save", "save");
        assertEquals(List.of("已完成状态项目不可进行任务批量分配。"), Host.notices(auth, "error"));
        assertEquals(List.of("组织A:提报人一:1", "组织B:提报人三:1"), collect(D1));
    }

    /** Quick grant gives the reporter the role in both orgs; leaving with unsaved rows asks first. */
    @Test
    void grantsAndLeaves() {
        FormView detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tbassign", "taskassign");
        FormView auth = Host.child(detail);
        rows(auth, ORG_A, R3, ORG_B, R3);
        Host.itemClick(auth, "tbgrant", "taskpermission");
        Host.answer(auth, MessageBoxResult.Yes);
        assertEquals(List.of("快速授权成功。"), Host.notices(auth, "success"));
        // R3 is returned for both ORG_A and ORG_B, the two orgs of the unsaved rows, so the grant
        // uses the form's current rows and does not wait for a save.
        assertEquals(List.of(ORG_A, ORG_B), granted(R3));

        Host.close(auth);
        // Index 1 is used because the first confirm notice on this form came from the grant. The
        // message lists the changed fields reportorgid and reportorid.
        assertEquals("检测到您有更改内容，是否直接关闭？\nreportorgid, reportorid", Host.notices(auth, "confirm").get(1));
        assertEquals(false, auth.isClosed());
        Host.answer(auth, MessageBoxResult.Yes);
        assertEquals(true, auth.isClosed());

        // from the detail: the reporter of both rows gets both orgs
        DynamicObject d1 = TestData.load("dmw_projectdetail", D1);
        // Collect row 1 is switched to R1 in storage, so R1 becomes the reporter of both rows
        // before the detail is reopened.
        d1.getDynamicObjectCollection("collectresultentry").get(1).set("reportorid", R1);
        TestData.save(d1);
        detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tbgrant", "taskpermission");
        Host.answer(detail, MessageBoxResult.Yes);
        assertEquals(List.of(ORG_A, ORG_B), granted(R1));
    }

    /**
     * Reads the values as org, user pairs and puts pair k into entry row k. For four values, rows
     * 0 and 1 are set from indexes 0,1 and 2,3. An odd count fails at i + 1.
     */
    private static void rows(FormView auth, long... orgsAndUsers) {
        for (int i = 0; i < orgsAndUsers.length; i += 2) {
            Host.addRow(auth, "entryentity");
            Host.setValue(auth, "reportorgid", orgsAndUsers[i], i / 2);
            Host.setValue(auth, "reportorid", orgsAndUsers[i + 1], i / 2);
        }
    }

    /**
     * Package-visible so that ProjectDetailBaseTest can check reporters too. Each string is built
     * as org name:reporter name:reportstatus, in the stored order of the rows.
     */
    static List<String> collect(long detailId) {
        return TestData.load("dmw_projectdetail", detailId).getDynamicObjectCollection("collectresultentry").stream()
                .map(r -> r.getString("reportorgid.name") + ":" + r.getString("reportorid.name") + ":" + r.getString("reportstatus")).toList();
    }

    /**
     * Returns the orgs, sorted by org, where the user holds the role with the id given in the
     * filter.
     */
    private static List<Long> granted(long user) {
        return QueryServiceHelper.query("perm_userrole", "org", new QFilter[] {new QFilter("user", "=", user),
                new QFilter("role", "=", "3RU2WV2ALFCE")}, "org", -1).stream().map(r -> r.getLong("org")).toList();
    }
}
