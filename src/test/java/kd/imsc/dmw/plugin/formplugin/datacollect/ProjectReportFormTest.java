/*
 * Opens the reporter's work list dmw_data_reporting for R1, signed in with ORG_A. Its reporttasks
 * entry holds one row per task, and each row has its own importresultentry of uploads. Setup gives
 * D1 an upload for ORG_A and one for ORG_B, both at status "1". D2 gets an ORG_B task for R1 and a
 * status "3" ORG_A task for R2. The tests select rows, run toolbar operations and then read D1
 * back from storage. Each call to open builds a new page, so a reopened list shows the current
 * stored data.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D1;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D2;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.ORG_A;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.ORG_B;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The reporter's work list: his tasks of projects in progress, his uploads, confirming them and finishing his tasks.
 */
class ProjectReportFormTest {

    @BeforeEach
    void data() {
        CollectFixture.create();
        ProjectDetailBaseTest.upload(D1, ORG_A, "a.xlsx", "1");
        ProjectDetailBaseTest.upload(D1, ORG_B, "b.xlsx", "1");
        DynamicObject d2 = TestData.load("dmw_projectdetail", D2);
        // This R1 task on D2 appears as the second list row, P001_2, and it has no uploads.
        CollectFixture.collect(d2, 5_000_020_331L, ORG_B, R1, "1");
        // This task belongs to R2 and has status "3", so it is not one of R1's tasks.
        CollectFixture.collect(d2, 5_000_020_332L, ORG_A, CollectFixture.R2, "3");
        TestData.save(d2);
        // The sign-in comes last, after all the data is stored, so every page opened in the tests
        // belongs to R1 and ORG_A.
        Session.login(R1, ORG_A);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** Only the signed-in reporter's tasks (not cancelled ones) with his org's uploads. */
    @Test
    void listsTheReportersTasks() {
        FormView list = open();
        // The D1 task shows one upload although D1 has two: b.xlsx is for ORG_B and is not on this
        // ORG_A task.
        assertEquals(List.of("P001_1:计量单位:组织A:1", "P001_2:Scheme One:组织B:0"), list.getModel().getEntryEntity("reporttasks").stream()
                .map(r -> r.getString("collecttasknumber") + ":" + r.getString("dataobj") + ":" + r.getString("reportorgid.name") + ":"
                        + r.getDynamicObjectCollection("importresultentry").size()).toList());
        // The count reads finished tasks over the number of listed tasks, so no task is finished
        // yet.
        assertEquals(List.of("提报完成（0/2）", "a.xlsx"), List.of(list.ui("cpmpleteinfo").get("text"),
                list.getModel().getEntryEntity("reporttasks").get(0).getDynamicObjectCollection("importresultentry").get(0).getString("filename")));

        CollectFixture.projectStatus("C");
        // Once the project status is "C", a new page lists no tasks at all.
        assertEquals(0, open().getModel().getEntryRowCount("reporttasks"));
    }

    /** Confirm, un-confirm, discard and re-enable an upload; a wrong status is refused. */
    @Test
    void confirmsData() {
        FormView list = open();
        Host.itemClick(list, "tbconfirm", "dataconfirm");
        assertEquals(List.of("请选择提报任务清单分录行。"), Host.notices(list, "tip"));
        // Before each operation the test reselects task row 0 and its first upload, a.xlsx.
        pick(list);
        Host.itemClick(list, "tbconfirm", "dataconfirm");
        DynamicObject row = upload();
        // Confirming sets status "2" and records the signed-in R1 as the confirmer.
        assertEquals(List.of("2", R1), List.of(row.getString("datastatus"), row.getLong("confirmerid.id")));
        pick(list);
        // A second confirm is refused because the upload is no longer at "1".
        assertEquals("项目状态为进行中且提报状态为待提报且第“1”行的数据状态为待确认时，才允许数据确认。",
                Host.itemClick(list, "tbconfirm", "dataconfirm").getAllErrorOrValidateInfo().get(0).getMessage());
        pick(list);
        Host.itemClick(list, "tbunconfirm", "dataunconfirm");
        // Un-confirming sets the status back to "1" and clears the confirmer to 0.
        assertEquals(List.of("1", 0L), List.of(upload().getString("datastatus"), upload().getLong("confirmerid.id")));
        pick(list);
        Host.itemClick(list, "tbdiscard", "datacanel");
        assertEquals("6", upload().getString("datastatus"));
        pick(list);
        Host.itemClick(list, "tbenable", "dataenable");
        assertEquals("1", upload().getString("datastatus"));
    }

    /** A task is finished once its data is confirmed, and un-finished again. */
    @Test
    void finishesTasks() {
        FormView list = open();
        Host.selectRows(list, "reporttasks", 0);
        // The task is refused while its upload is still waiting for a confirm.
        assertEquals("第“1”行标记失败，当前任务存在待确认提报数据，不允许标志完成。",
                Host.itemClick(list, "tbfinish", "taskfinish").getAllErrorOrValidateInfo().get(0).getMessage());
        pick(list);
        Host.itemClick(list, "tbconfirm", "dataconfirm");
        Host.selectRows(list, "reporttasks", 0);
        Host.itemClick(list, "tbfinish", "taskfinish");
        DynamicObject task = TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("collectresultentry").get(0);
        // After the confirm, finishing sets status "2", records R1 as the user who finished it,
        // and raises the count to 1 of 2.
        assertEquals(List.of("2", R1, "提报完成（1/2）"), List.of(task.getString("reportstatus"), task.getLong("finishuserid.id"),
                list.ui("cpmpleteinfo").get("text")));
        Host.selectRows(list, "reporttasks", 0);
        Host.itemClick(list, "tbunfinish", "canceltaskfinish");
        assertEquals("1", TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("collectresultentry").get(0).getString("reportstatus"));
    }

    /** The template and the upload dialog of a task, its org fixed; a finished task takes no upload. */
    @Test
    void opensTheTemplateAndTheUpload() {
        FormView list = open();
        Host.itemClick(list, "tbtpl", "tpldownload");
        // The template download works with no task selected and gives one download notice.
        assertEquals(1, Host.notices(list, "download").size());
        Host.selectRows(list, "reporttasks", 0);
        Host.itemClick(list, "tbupload", "excelupload");
        FormView dialog = Host.child(list);
        // The dialog's org comes from the task and cannot be changed.
        assertEquals(List.of("dmw_fileupload", ORG_A, false), List.of(dialog.getEntityId(), dialog.getModel().getValue("orgfield_id"),
                dialog.ui("orgfield").get("enable")));
        Host.close(dialog);

        DynamicObject d1 = TestData.load("dmw_projectdetail", D1);
        // The task is set to status "2" in storage only, and the list is not reopened, so the
        // refusal below comes from the stored status.
        d1.getDynamicObjectCollection("collectresultentry").get(0).set("reportstatus", "2");
        TestData.save(d1);
        Host.selectRows(list, "reporttasks", 0);
        Host.itemClick(list, "tbupload", "excelupload");
        assertEquals(List.of("仅提报任务状态为待提报可上传文件"), Host.notices(list, "tip"));
    }

    /** 下载错误文件 downloads the error file of an import that refused a row. */
    @Test
    void downloadsTheErrorFile() throws IOException {
        // The import is run from the detail page as the admin. Index 2 is used because setup has
        // already added two import rows to D1.
        Session.login(CollectFixture.ADMIN, ORG_A);
        ProjectDetailBaseTest.importWithARefusedRow(2);
        Session.login(R1, ORG_A);
        FormView list = open();
        Host.selectRows(list, "reporttasks", 0);
        // Within task row 0 (D1, ORG_A), the uploads are a.xlsx and then units.xlsx. b.xlsx
        // belongs to ORG_B, so index 1 is the import that refused a row.
        Host.operate(list, "importresultentry", 1, "downloaderrorfile");
        assertEquals(List.of("G", "", "名称不能为空"), ProjectDetailBaseTest.errorRow(Host.notices(list, "download").get(0)));
    }

    private static FormView open() {
        // A new parameter is built for each call, so each call opens a new page that loads the
        // current data.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dmw_data_reporting");
        return Host.open(p);
    }

    private static void pick(FormView list) {
        Host.selectRows(list, "reporttasks", 0);
        Host.selectRows(list, "importresultentry", 0);
    }

    private static DynamicObject upload() {
        // Row 0 of D1's stored import rows is a.xlsx, the upload that pick selects on ORG_A's
        // task.
        return TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("importresultentry").get(0);
    }
}
