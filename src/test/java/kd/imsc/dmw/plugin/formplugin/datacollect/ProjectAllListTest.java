/*
 * Drives the data-collection project form and list as a user would, starting from the fixture's
 * project and collect rows. Saving checks each row's required fields and numbers the rows after
 * the project. Deleting the project or changing and deleting rows is refused once a row's detail
 * holds an upload with datastatus 1. Task assignment needs exactly one selected project and opens
 * the assignment form with that project's row ids.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D1;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D2;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.PROJECT;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.SCHEME;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.TEMPLATE;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.UNITS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;

/**
 * The data-collection project: saved with its rows, deleted, marked finished, and its task assignment opened from the list.
 */
class ProjectAllListTest {

    @BeforeEach
    void data() {
        // Each test starts from a newly created fixture, which also refills the static ids in
        // CollectFixture.
        CollectFixture.create();
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** A new project with a data-template row and a scheme row; a data row without its template is refused. */
    @Test
    void savesAProject() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_project_all");
        p.setStatus(OperationStatus.ADDNEW);
        FormView bill = Host.open(p);
        Host.setValue(bill, "number", "P002");
        Host.addRow(bill, "entryentity");
        Host.setValue(bill, "datatype", "1", 0);
        Host.setValue(bill, "dataobjid", UNITS, 0);
        Host.addRow(bill, "entryentity");
        Host.setValue(bill, "datatype", "2", 1);
        Host.setValue(bill, "impscheme", SCHEME, 1);
        // The first save fails because row 1 is a data-template row with no template; the message
        // counts rows from 1.
        assertEquals(List.of("请填写“收集对象清单”第1行：“数据收集模板”。"), List.of(Host.itemClick(bill, "bar_save", "save")
                .getAllErrorOrValidateInfo().get(0).getMessage()));

        Host.setValue(bill, "datatemplateid", TEMPLATE, 0);
        // Once row 0 has a template, the same save succeeds.
        assertEquals(true, Host.itemClick(bill, "bar_save", "save").isSuccess());
        DynamicObject saved = TestData.load("dmw_project_all", (Long) bill.getModel().getDataEntity().getPkValue());
        // Each row's dataobjseq is the project number followed by the row's position from 1, so
        // P002 gives P002_1 and P002_2.
        assertEquals(List.of("C", "P002_1", "P002_2"), List.of(saved.getString("status"),
                saved.getDynamicObjectCollection("entryentity").get(0).getString("dataobjseq"),
                saved.getDynamicObjectCollection("entryentity").get(1).getString("dataobjseq")));
        // the project's rows are its collect details
        assertEquals("计量单位", TestData.load("dmw_projectdetail", saved.getDynamicObjectCollection("entryentity").get(0).getLong("id"))
                .getString("dataobjid.name"));
    }

    /** Delete and mark finished from the list, or change or remove a row: refused or warned once data is reported or pending; another project goes on. */
    @Test
    void deletesAndFinishesProjects() {
        // A second project with no rows, saved directly, shows that a delete of two selected
        // projects still removes the one that is not blocked.
        long other = TestData.save("dmw_project_all", 5_000_020_302L, "number", "P002", "name", "空项目").getLong("id");
        ListView list = Host.openList("dmw_project_all");
        Host.select(list, PROJECT);
        // Only the warning is shown here. The status is then read from the stored row without any
        // confirmation.
        Host.itemClick(list, "tblfinish", "taskfinish");
        assertEquals(List.of("标记完成后将无法进行数据提报，请确认是否操作？"), Host.notices(list, "warning"));
        assertEquals("C", TestData.load("dmw_project_all", PROJECT).getString("projectstatus"));

        // An upload row with datastatus 1 on D1 blocks the delete and the row edits that follow.
        DynamicObject detail = TestData.load("dmw_projectdetail", D1);
        DynamicObject upload = detail.getDynamicObjectCollection("importresultentry").addNew();
        upload.set("filename", "units.xlsx");
        upload.set("datastatus", "1");
        TestData.save(detail);
        Host.select(list, PROJECT, other);
        OperationResult deleted = Host.itemClick(list, "tbldel", "delete");
        // PROJECT is refused, while the other id is listed in getSuccessPkIds and its row is gone.
        assertEquals(List.of("当前任务已经提报数据，不允许删除。", List.of(other)), List.of(deleted.getAllErrorOrValidateInfo().get(0).getMessage(),
                deleted.getSuccessPkIds()));
        assertNull(TestData.load("dmw_project_all", other));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_project_all");
        p.setPkId(PROJECT);
        p.setStatus(OperationStatus.EDIT);
        FormView bill = Host.open(p);
        // Pointing row 0 at another template is refused on save because the row already has an
        // upload.
        Host.setValue(bill, "datatemplateid", TestData.save("bos_importtemplate", 5_000_020_204L, "name", "另一模板").getLong("id"), 0);
        assertEquals("“收集对象清单”第“1”行，当前任务已经提报数据，不允许修改。", Host.itemClick(bill, "bar_save", "save")
                .getAllErrorOrValidateInfo().get(0).getMessage());
        // Deleting the same row is refused with the delete message in place of the modify one, and
        // the project is still stored.
        bill.getModel().deleteEntryRow("entryentity", 0);
        assertEquals("“收集对象清单”第“1”行，当前任务已经提报数据，不允许删除。", Host.itemClick(bill, "bar_save", "save")
                .getAllErrorOrValidateInfo().get(0).getMessage());
        assertNotNull(TestData.load("dmw_project_all", PROJECT));

        // With the upload's datastatus changed to 6, the same delete goes through.
        upload.set("datastatus", "6");
        TestData.save(detail);
        Host.select(list, PROJECT);
        assertEquals(true, Host.itemClick(list, "tbldel", "delete").isSuccess());
        assertNull(TestData.load("dmw_project_all", PROJECT));
    }

    /** Task assignment from the list: one project opens the assignment of its rows; none or two are refused. */
    @Test
    void opensTheAssignmentOfAProject() {
        ListView list = Host.openList("dmw_project_all");
        // With nothing selected, task assignment shows a tip and opens no child form.
        Host.itemClick(list, "tblassign", "taskassign");
        assertEquals(List.of("仅允许选择一条记录操作。"), Host.notices(list, "tip"));
        assertNull(Host.child(list));

        Host.select(list, PROJECT);
        Host.itemClick(list, "tblassign", "taskassign");
        // With one project selected, the child form is dmw_project_auth, and its projectdetailid
        // parameter lists D1 then D2.
        FormView auth = Host.child(list);
        assertEquals(List.of("dmw_project_auth", List.of(D1, D2)), List.of(auth.getEntityId(),
                (Object) auth.getFormShowParameter().getCustomParam("projectdetailid")));
    }
}
