/*
 * Exercises the project detail page that CollectFixture.detail opens, covering its
 * collectresultentry of reporting tasks and its importresultentry of uploaded files, through
 * toolbar items, row operations and the child forms they open. Most tests arrange data in storage
 * with TestData and the upload helpers before the page opens; some change storage afterwards to
 * check what the page picks up. Imports go through the import dialog and the
 * dmw_datacollect_importing progress form, which Host.tick advances; scheme rows go through
 * TaskFixture's import task. ProjectReportFormTest reuses importWithARefusedRow, errorRow and the
 * four-argument upload, so their behaviour is shared by both classes.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D1;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.D2;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.ORG_A;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R1;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R2;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.R3;
import static kd.imsc.dmw.plugin.formplugin.datacollect.CollectFixture.SCHEME;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.task.TaskFixture;
import standin.Host;
import standin.Jobs;
import standin.Platform;

/**
 * The collect detail of a project row: its label and row operations, reporters, urging, templates, uploads and status operations.
 */
class ProjectDetailBaseTest {

    @BeforeEach
    void data() {
        CollectFixture.create();
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** The label counts the collect rows; only a failed import row keeps its error operations. */
    @Test
    void showsTheCollectResult() {
        // Row 0 gets status "4" and row 1 gets status "1". The uploads leave the collect rows
        // alone, which is why the label below still reports two pending tasks.
        upload(D1, ORG_A, "a.xlsx", "4");
        upload(D1, ORG_A, "b.xlsx", "1");
        FormView detail = CollectFixture.detail(D1);
        assertEquals("共2个提报任务：已提报0个，待提报2个，已撤销0个。", detail.ui("collectresult_label").get("text"));
        // The hidden list is empty for row 0, so only the status "4" row keeps downloaderrorfile
        // and viewerrorlog.
        assertEquals(List.of(List.of(), List.of("downloaderrorfile", "viewerrorlog")),
                List.of(hidden(detail, 0), hidden(detail, 1)));
    }

    /** Task and data status operations on the selected rows, with their refusals; an upload made after the page opened stays. */
    @Test
    void changesStatuses() {
        FormView detail = CollectFixture.detail(D1);
        // The upload goes into storage after the page opened, yet the task checks below already
        // see it, so they read stored data.
        upload(D1, ORG_A, "a.xlsx", "1");
        Host.selectRows(detail, "collectresultentry", 0);
        // Row 0 (ORG_A) has an upload, so cancelling it is refused. Finishing it is refused as
        // well while that upload is still at status "1".
        assertEquals("“数据收集情况”第“1”行，当前任务已经提报数据，不允许撤销任务。", error(Host.itemClick(detail, "tbcancel", "taskcancel")));
        assertEquals("“数据收集情况”第“1”行，当前任务存在待确认提报数据，不允许标志完成。", error(Host.itemClick(detail, "tbfinish", "taskfinish")));
        Host.selectRows(detail, "collectresultentry", 1);
        // Row 1 (ORG_B) has no upload, so it can be cancelled. Its status becomes "3", the import
        // row stays at "1", and the label moves one task from pending to cancelled.
        Host.itemClick(detail, "tbcancel", "taskcancel");
        assertEquals(List.of("1", "3"), statuses());
        assertEquals("1", dataStatus());
        assertEquals("共2个提报任务：已提报0个，待提报1个，已撤销1个。", detail.ui("collectresult_label").get("text"));
        Host.itemClick(detail, "tbenable", "taskenable");
        // importrefresh loads the upload into the page's importresultentry, so the import row 0
        // selected next exists on the page.
        Host.itemClick(detail, "tbrefresh", "importrefresh");

        Host.selectRows(detail, "importresultentry", 0);
        Host.itemClick(detail, "tbconfirm", "dataconfirm");
        assertEquals("2", dataStatus());
        Host.selectRows(detail, "collectresultentry", 0);
        // After the confirm sets the data status to "2", row 0 may finish and becomes "2", while
        // row 1 is back at "1" after taskenable.
        Host.itemClick(detail, "tbfinish", "taskfinish");
        assertEquals(List.of("2", "1"), statuses());
        Host.selectRows(detail, "importresultentry", 0);
        assertEquals("“提报数据详情”第“1”行，当前任务的提报状态为已提报，不允许取消确认。", error(Host.itemClick(detail, "tbunconfirm", "canceldataconfirm")));
        // The finish is undone first, because the data of a finished task cannot be un-confirmed,
        // as the refusal just above shows. The data then goes 1, to 6 by discard, back to 1 by
        // datacancel and dataenable.
        Host.itemClick(detail, "tbcancelfinish", "canceltaskfinish");
        Host.itemClick(detail, "tbunconfirm", "canceldataconfirm");
        assertEquals("1", dataStatus());
        Host.itemClick(detail, "tbdiscard", "datacancel");
        assertEquals("6", dataStatus());
        Host.itemClick(detail, "tbreenable", "dataenable");
        assertEquals("1", dataStatus());
    }

    /** Two rows get a new reporter after a confirm; none selected is refused. */
    @Test
    void changesReporters() {
        FormView detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tbeditor", "editreportor");
        // With no row selected, the click only shows a tip and opens no user list.
        assertEquals(List.of("请选择需要处理的数据行。"), Host.notices(detail, "tip"));
        Host.selectRows(detail, "collectresultentry", 0, 1);
        Host.itemClick(detail, "tbeditor", "editreportor");
        Host.answer(detail, MessageBoxResult.Yes);
        // After the confirm, a user list opens as a child, and picking R3 there sets the reporter
        // of both selected rows.
        ListView users = (ListView) Host.child(detail);
        Host.pick(users, R3);
        assertEquals(List.of("组织A:提报人三:1", "组织B:提报人三:1"), ProjectAuthFormTest.collect(D1));
        assertEquals(List.of("修改提报负责人成功。"), Host.notices(detail, "success"));

        CollectFixture.projectStatus("C");
        Host.selectRows(detail, "collectresultentry", 0);
        Host.itemClick(detail, "tbeditor", "editreportor");
        Host.pick((ListView) Host.child(detail), R1);
        // With project status "C", picking a user ends in this tip, and the rows keep R3 from the
        // first change.
        assertEquals("项目状态为计划和进行中的数据可以修改提报负责人。", last(Host.notices(detail, "tip")));
        assertEquals(List.of("组织A:提报人三:1", "组织B:提报人三:1"), ProjectAuthFormTest.collect(D1));
    }

    /** Urging messages the reporters of pending rows; a selection must be all pending. */
    @Test
    void urgesPendingReporters() {
        FormView detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tburge", "taskurging");
        Host.answer(detail, MessageBoxResult.Yes);
        assertEquals(List.of("任务催办发送消息成功。"), Host.notices(detail, "success"));
        DynamicObject message = QueryServiceHelper.queryOne("wf_msg_message", "receivers, bizdataid, contenturl", null);
        // With no rows selected, one message goes to the reporters of both pending rows (R1 and
        // R2) and names D1 as its business data.
        assertEquals(List.of("[" + R1 + "," + R2 + "]", D1), List.of(message.getString("receivers"), message.getLong("bizdataid")));

        Host.selectRows(detail, "collectresultentry", 1);
        Host.itemClick(detail, "tbfinish", "taskfinish");
        // Row 1 is still selected after the finish, so urging it is refused: the selection holds
        // no pending task.
        Host.itemClick(detail, "tburge", "taskurging");
        assertEquals("没有待提报状态任务，不允许任务催办。", last(Host.notices(detail, "tip")));
        Host.selectRows(detail, "collectresultentry", 0, 1);
        Host.itemClick(detail, "tburge", "taskurging");
        // Row 0 is pending and row 1 is not, so a mixed selection is refused as well.
        assertEquals("选中的分录行需全部为待提报状态时，才允许任务催办。", last(Host.notices(detail, "tip")));
    }

    /** The template of a data row is the entity's standard template; a scheme row downloads the scheme's file. */
    @Test
    void downloadsTemplates() throws IOException {
        FormView detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tbtpl", "templatedown");
        // The download notice holds a temp-file cache key, which is opened here as a workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last(Host.notices(detail, "download")));
             Workbook book = WorkbookFactory.create(in)) {
            // Cell A1 of the first sheet names the entity, and row 2 holds the field key "number".
            // Data rows start at index 4, as uploadsAFile and errorRow use.
            assertEquals(List.of("计量单位 # bd_measureunits", "number"), List.of(book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue(),
                    book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue()));
        }

        FormView schemeRow = CollectFixture.detail(D2);
        Host.itemClick(schemeRow, "tbtpl", "templatedown");
        // The scheme of D2 has no attachment yet, so no file is offered, only a tip.
        assertEquals(List.of("第2行的导入方案没有模板文件。"), Host.notices(schemeRow, "tip"));
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("scheme.xlsx", new byte[] {1}, 60);
        AttachmentServiceHelper.upload("dmw_impscheme", SCHEME, "attachmentpanelap",
                List.of(Map.of("name", "scheme.xlsx", "url", url, "size", 1L, "uid", "u1")));
        Host.itemClick(schemeRow, "tbtpl", "templatedown");
        // Once the scheme has an attachment in attachmentpanelap, the download URL ends with that
        // attachment's relativeUrl.
        assertEquals(true, last(Host.notices(schemeRow, "download")).endsWith("/attachment/download.do?path="
                + AttachmentServiceHelper.getAttachments("dmw_impscheme", SCHEME, "attachmentpanelap").get(0).get("relativeUrl")));
    }

    /** A file made from the template is accepted and added as an import row; a file of another entity is refused. */
    @Test
    void uploadsAFile() throws IOException {
        FormView detail = CollectFixture.detail(D1);
        Host.selectRows(detail, "collectresultentry", 0);
        Host.itemClick(detail, "tbupload", "dataupload");
        FormView dialog = Host.child(detail);
        // The dialog's org comes from the selected collect row 0, which is ORG_A.
        assertEquals(ORG_A, dialog.getModel().getValue("orgfield_id"));
        Host.itemClick(dialog, "btnok", "upload");
        assertEquals(List.of("请先上传文件"), Host.notices(dialog, "tip"));

        // The file is built for bd_material while this detail's entity is bd_measureunits, so the
        // file is refused with a template-format error.
        Host.upload(dialog, "attachmentpanelap", "other.xlsx", CollectFixture.unitsFile("bd_material", new String[] {"KG", "千克"}));
        assertEquals("数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。",
                last(Host.notices(dialog, "error")));
        Host.itemClick(detail, "tbtpl", "templatedown");
        byte[] filled;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(last(Host.notices(detail, "download")));
             Workbook book = WorkbookFactory.create(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Row 4 is the first data row of the template, and "KG" is written into its first
            // cell.
            book.getSheetAt(0).createRow(4).createCell(0).setCellValue("KG");
            book.write(out);
            filled = out.toByteArray();
        }
        // The upload event is not cancelled, so the dialog has accepted the file.
        assertEquals(false, Host.upload(dialog, "attachmentpanelap", "units.xlsx", filled).isCancel());
        Host.itemClick(dialog, "btnok", "upload");
        assertEquals(true, dialog.isClosed());
        assertEquals(List.of("文件上传成功"), Host.notices(detail, "success"));
        DynamicObject row = TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("importresultentry").get(0);
        assertEquals(List.of("units.xlsx", "1", ORG_A, "units.xlsx"), List.of(row.getString("filename"), row.getString("datastatus"),
                row.getLong("reportorgid2.id"), row.getDynamicObjectCollection("file").get(0).getString("fbasedataid.name")));
        // The page shows the new import row without a refresh, which means the dialog's upload
        // also updates the open detail.
        assertEquals(1, detail.getModel().getEntryRowCount("importresultentry"));

        // the same name again asks first; a finished project takes no upload
        Host.itemClick(detail, "tbupload", "dataupload");
        dialog = Host.child(detail);
        Host.upload(dialog, "attachmentpanelap", "units.xlsx", filled);
        // The file name units.xlsx is already on an import row, so this upload stops at a confirm.
        assertEquals(List.of("系统中已存在相同文件名文件，请确认是否提报？"), Host.notices(dialog, "confirm"));
        CollectFixture.projectStatus("C");
        Host.itemClick(detail, "tbupload", "dataupload");
        assertEquals("项目状态为进行中才允许数据上传", last(Host.notices(detail, "tip")));
    }

    /** The source file and the error file of an import row download; its log opens; the log list shows the object's or the rows' logs. */
    @Test
    void downloadsFilesAndShowsLogs() {
        upload(D1, ORG_A, "a.xlsx", "4");
        upload(D1, ORG_A, "b.xlsx", "1");
        // Two logs are for bd_measureunits, the detail's entity, and one is for bd_material. Only
        // L1 is linked to an import row, through row 0's logid below.
        long log = TestData.save("bos_importlog", 5_000_020_401L, "billno", "L1", "sourceObj_id", "bd_measureunits").getLong("id");
        TestData.save("bos_importlog", 5_000_020_402L, "billno", "L2", "sourceObj_id", "bd_measureunits");
        TestData.save("bos_importlog", 5_000_020_403L, "billno", "L3", "sourceObj_id", "bd_material");
        DynamicObject detailData = TestData.load("dmw_projectdetail", D1);
        detailData.getDynamicObjectCollection("importresultentry").get(0).set("errorfile", "/dmw/errors/a_err.xlsx");
        detailData.getDynamicObjectCollection("importresultentry").get(0).set("logid", log);
        TestData.save(detailData);
        FormView detail = CollectFixture.detail(D1);
        Host.cellClick(detail, "importresultentry", "filename", 0);
        // Clicking filename builds a download URL from the attachment path /dmw/a.xlsx that upload
        // stored.
        assertEquals("http://localhost:8080/app/attachment/download.do?path=/dmw/a.xlsx", last(Host.notices(detail, "download")));
        Host.cellClick(detail, "importresultentry", "errorfile", 0);
        // Clicking errorfile downloads the stored path as it is.
        assertEquals("/dmw/errors/a_err.xlsx", last(Host.notices(detail, "download")));
        Host.operate(detail, "importresultentry", 0, "viewerrorlog");
        assertEquals(List.of("bos_importlog", log), List.of(Host.child(detail).getEntityId(), Host.child(detail).getModel().getDataEntity().getPkValue()));
        // With no import rows selected, the log list filters by the detail's entity, giving L1 and
        // L2 but not L3.
        Host.selectRows(detail, "importresultentry");
        Host.itemClick(detail, "tbimportlog", "dataimportlog");
        assertEquals(List.of("L1", "L2"), billnos((ListView) Host.child(detail)));
        // With rows selected, only their logs are listed. Row 0 links L1 and row 1 has no logid,
        // so only L1 is shown.
        Host.selectRows(detail, "importresultentry", 0, 1);
        Host.itemClick(detail, "tbimportlog", "dataimportlog");
        assertEquals(List.of("L1"), billnos((ListView) Host.child(detail)));
    }

    /** A confirmed upload is imported by the standard import: the dialog loads it, the task imports it, the row and its log follow. */
    @Test
    void importsByTheStandardImport() {
        // Status "2" is the confirmed state that the import accepts. The content holds one unit,
        // KG, named 千克.
        upload(D1, ORG_A, "units.xlsx", "2", CollectFixture.unitsFile("bd_measureunits", new String[] {"KG", "千克"}));

        FormView detail = CollectFixture.detail(D1);
        Host.itemClick(detail, "tbimport", "dataimport");
        // The toolbar import needs a selected import row, so it only shows a tip. The row
        // operation used next carries its own row.
        assertEquals(List.of("请先选择需要导入的提报数据行"), Host.notices(detail, "tip"));
        Host.operate(detail, "importresultentry", 0, "dataimport");
        FormView dialog = Host.child(detail);
        assertEquals(List.of("units.xlsx", true, "计量单位"), List.of(dialog.getModel().getValue("filename"), dialog.ui("filepanel").get("visible"),
                dialog.ui("title").get("text")));
        Host.setValue(dialog, "importtype", "override");
        Host.click(dialog, "btnok");
        // An override import without a matching rule is refused in the dialog before any import
        // starts.
        assertEquals(List.of("请选择匹配规则。"), Host.notices(dialog, "error"));
        Host.click(dialog, "btndownload");
        // btndownload opens the standard template download for bd_measureunits with template type
        // IMPT, and the dialog stays open after it closes.
        assertEquals(List.of("bos_downloadtemplate", "bd_measureunits", "IMPT"), List.of(Host.child(dialog).getEntityId(),
                Host.child(dialog).getFormShowParameter().getCustomParam("BillFormId"), Host.child(dialog).getFormShowParameter().getCustomParam("TemplateType")));
        Host.close(Host.child(dialog));
        Host.setValue(dialog, "importtype", "new");
        Host.click(dialog, "btnok");
        FormView importing = Host.child(detail);
        assertEquals("dmw_datacollect_importing", importing.getEntityId());
        // One tick runs this import to its end, and the progress form then closes itself.
        Host.tick(importing);
        assertEquals(true, importing.isClosed());
        DynamicObject row = TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("importresultentry").get(0);
        DynamicObject log = TestData.load("bos_importlog", row.getLong("logid"));
        // The import row ends at status "5", and its logid points to a log with one row in total
        // and no failures.
        assertEquals(List.of("5", 1, 0), List.of(row.getString("datastatus"), log.getInt("total"), log.getInt("failed")));
        assertEquals("KG:千克", BusinessDataServiceHelper.load("bd_measureunits", "number, name", new QFilter[0])[0].getString("number") + ":"
                + BusinessDataServiceHelper.load("bd_measureunits", "number, name", new QFilter[0])[0].getString("name"));
        // The open page's import row is also at "5", so the page is updated without
        // importresultentry being refreshed.
        assertEquals("5", detail.getModel().getEntryRowEntity("importresultentry", 0).getString("datastatus"));
    }

    /** A row the standard import refuses goes with its reason into the error file that 下载错误文件 downloads. */
    @Test
    void downloadsTheErrorFileOfAnImport() throws IOException {
        FormView detail = importWithARefusedRow(0);
        Host.operate(detail, "importresultentry", 0, "downloaderrorfile");
        // The refused unit G comes back with an empty name cell and the reason as the third cell.
        assertEquals(List.of("G", "", "名称不能为空"), errorRow(last(Host.notices(detail, "download"))));
    }

    /** An import as new data, from the detail's import row, of a file whose unit G has no name; the detail page. */
    static FormView importWithARefusedRow(int row) {
        // The file holds two units: KG with a name, and G without one, which the import refuses.
        // The upload is added at the end of D1's import rows.
        upload(D1, ORG_A, "units.xlsx", "2", CollectFixture.unitsFile("bd_measureunits", new String[] {"KG", "千克"}, new String[] {"G"}));
        FormView detail = CollectFixture.detail(D1);
        // row must be the index at which the upload just landed: 0 on a freshly seeded D1, or 2 in
        // ProjectReportFormTest, whose setup has already added a.xlsx and b.xlsx.
        Host.operate(detail, "importresultentry", row, "dataimport");
        // Host.child returns the current child, which here is the import dialog and, after btnok,
        // the progress form ticked below.
        Host.setValue(Host.child(detail), "importtype", "new");
        Host.click(Host.child(detail), "btnok");
        Host.tick(Host.child(detail));
        return detail;
    }

    /** The cells of the first refused row in the error file that the URL downloads. */
    static List<String> errorRow(String url) throws IOException {
        // The text after "path=" (5 characters) is used as the file-service path of the error
        // file.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(url.indexOf("path=") + 5));
             Workbook book = WorkbookFactory.create(in)) {
            // Row 4 is the first data row, so it holds the first refused row. Cells up to
            // getLastCellNum are formatted as text, and a missing cell comes out as "".
            Row row = book.getSheetAt(0).getRow(4);
            return IntStream.range(0, row.getLastCellNum()).mapToObj(c -> new DataFormatter().formatCellValue(row.getCell(c))).toList();
        }
    }

    /** An import still waiting when its progress page closes goes to the background; its click reopens the progress. */
    @Test
    void sendsTheImportToTheBackground() {
        upload(D1, ORG_A, "units.xlsx", "2", CollectFixture.unitsFile("bd_measureunits", new String[] {"KG", "千克"}));
        FormView detail = CollectFixture.detail(D1);
        Host.operate(detail, "importresultentry", 0, "dataimport");
        // The busy job keeps the import waiting, so the progress form is still open with a task id
        // when it is closed.
        Jobs.busy(true);
        Host.click(Host.child(detail), "btnok");
        FormView importing = Host.child(detail);
        // The task id is read from the page cache before the close, because the test later needs
        // it to click the background task.
        String taskId = importing.getPageCache().get("import_taskid");
        Host.close(importing);

        // Clicking the background task reopens a progress form on the detail, carrying the same
        // task id as a custom parameter.
        TaskClientProxy.click(taskId, detail);
        FormView reopened = Host.child(detail);
        assertEquals(List.of("dmw_datacollect_importing", taskId), List.of(reopened.getEntityId(),
                (Object) reopened.getFormShowParameter().getCustomParam("import_taskid")));
        Jobs.busy(false);
        // After the job is released, the progress form is ticked twice before the check that it
        // closed and the row is at "5".
        Host.tick(reopened);
        Host.tick(reopened);
        assertEquals(List.of(true, "5"), List.of(reopened.isClosed(),
                TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("importresultentry").get(0).getString("datastatus")));
    }

    /** A confirmed upload of a scheme row is imported by a new import task whose job runs; the row and its log follow. */
    @Test
    void importsByScheme() {
        TaskFixture.create();
        DynamicObject d2 = TestData.load("dmw_projectdetail", D2);
        // D2 switches to TaskFixture's scheme and gets an ORG_A collect row for R1, so the upload
        // below belongs to a task.
        d2.set("impscheme", TaskFixture.SCHEME);
        CollectFixture.collect(d2, 5_000_020_331L, ORG_A, R1, "1");
        TestData.save(d2);
        upload(D2, ORG_A, "期初.xlsx", "1", TaskFixture.unitsAndSettlements());

        FormView detail = CollectFixture.detail(D2);
        Host.operate(detail, "importresultentry", 0, "dataimport");
        // An unconfirmed upload (status "1") is refused with a tip. The confirm operation on the
        // same row makes it importable.
        assertEquals(List.of("仅已确认、导入失败数据可导入系统"), Host.notices(detail, "tip"));
        Host.operate(detail, "importresultentry", 0, "dataconfirm");
        Host.operate(detail, "importresultentry", 0, "dataimport");
        FormView progress = Host.child(detail);
        // While the task is running, the stored row is already at status "3", before any tick.
        assertEquals("3", TestData.load("dmw_projectdetail", D2).getDynamicObjectCollection("importresultentry").get(0).getString("datastatus"));
        Host.tick(progress);
        Host.tick(progress);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("dmw_imptask", new QFilter[] {new QFilter("scheme", "=", TaskFixture.SCHEME)});
        assertEquals(List.of("期初方案-数据收集导入创建", "C"), List.of(task.getString("name"), task.getString("impstatus")));
        DynamicObject row = TestData.load("dmw_projectdetail", D2).getDynamicObjectCollection("importresultentry").get(0);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("dmw_task_excute_report", new QFilter[] {new QFilter("taskno", "=", task.getLong("id"))});
        // For a scheme import, logid points to the task's dmw_task_excute_report and not to a
        // bos_importlog, and the two units are imported.
        assertEquals(List.of("5", report.getLong("id")), List.of(row.getString("datastatus"), row.getLong("logid")));
        assertEquals(2, BusinessDataServiceHelper.load("bd_measureunits", "number", new QFilter[0]).length);

        Host.itemClick(detail, "tbrefresh", "importrefresh");
        Host.operate(detail, "importresultentry", 0, "viewerrorlog");
        // After a refresh, viewerrorlog opens that execution report, because the row's log is of
        // the scheme kind.
        assertEquals(List.of("dmw_task_excute_report", report.getLong("id")), List.of(Host.child(detail).getEntityId(),
                Host.child(detail).getModel().getDataEntity().getPkValue()));
    }

    /** An import row whose file the file service holds. */
    private static void upload(long detailId, long org, String name, String status, byte[] content) {
        // The content is stored at /dmw/name, the same path that the bd_attachment saved by the
        // four-argument upload points to, so downloads and imports can read it.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/dmw/" + name, new ByteArrayInputStream(content)));
        upload(detailId, org, name, status);
    }

    /** An import row of an org, with an attachment of that name. */
    static void upload(long detailId, long org, String name, String status) {
        // Works on stored data only, not on an open page. The row is appended after any existing
        // import rows, and its reporter is always R1, whatever org is given.
        DynamicObject attachment = TestData.save("bd_attachment", 0L, "name", name, "url", "/dmw/" + name);
        DynamicObject detail = TestData.load("dmw_projectdetail", detailId);
        DynamicObject row = detail.getDynamicObjectCollection("importresultentry").addNew();
        row.set("filename", name);
        row.set("datastatus", status);
        row.set("reportorgid2", org);
        row.set("reportorid2", R1);
        row.getDynamicObjectCollection("file").addNew().set("fbasedataid", attachment.getLong("id"));
        TestData.save(detail);
    }

    private static List<String> billnos(ListView list) {
        // Bill numbers are sorted, so the check does not depend on the order of the list rows.
        return list.getRows().stream().map(r -> r.getString("billno")).sorted().toList();
    }

    private static Object hidden(FormView detail, int row) {
        Object items = detail.ui("operationcolumnap[" + row + "]").get("hidden");
        // A null hidden value means the row hides no operation, and it is mapped to an empty list
        // so it can be compared with List.of().
        return items == null ? List.of() : items;
    }

    /**
     * Reads D1's collect rows from storage, so it shows what operations saved, not what the page
     * holds.
     */
    private static List<String> statuses() {
        return TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("collectresultentry").stream()
                .map(r -> r.getString("reportstatus")).toList();
    }

    private static String dataStatus() {
        return TestData.load("dmw_projectdetail", D1).getDynamicObjectCollection("importresultentry").get(0).getString("datastatus");
    }

    private static String error(kd.bos.entity.operate.result.OperationResult result) {
        // Takes only the first error or validation message and fails if the result has none.
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    private static String last(List<String> notices) {
        // Takes the most recent notice of that kind. An empty list makes get(-1) throw.
        return notices.get(notices.size() - 1);
    }
}
