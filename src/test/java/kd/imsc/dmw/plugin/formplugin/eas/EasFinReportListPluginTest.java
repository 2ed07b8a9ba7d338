/*
 * Drives the EAS financial report list and the report bill through Host: files named by a report's
 * keys are uploaded, matched to reports, then previewed, opened, downloaded, zipped and printed.
 * Each test starts from the two reports saved in data() and ends by calling Platform.reset(). Most
 * tests call upload first so the reports have files. Assertions then read the notices Host
 * recorded under a channel name such as tip, preview, download or url.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.utils.FileUtils;
import standin.Host;
import standin.Platform;

/**
 * The EAS financial reports list: report files uploaded and matched by name, then previewed, opened,
 * downloaded, zipped and printed. Reports R01 and R02 of org O01 (总部), balance sheets of 2023-12 in CNY.
 */
class EasFinReportListPluginTest {

    /**
     * Primary keys of the two reports: data() saves R1 as number R01 and R2 as R02, and the
     * selections and attachment lookups below use these ids.
     */
    private static final long R1 = 6_300_001_001L;
    private static final long R2 = 6_300_001_002L;

    @BeforeEach
    void data() {
        save("bos_org", 6_300_002_001L, "number", "O01", "name", "总部");
        save("bd_currency", 6_300_003_001L, "number", "CNY", "name", "人民币");
        // Both reports share every key but the number. The uploaded file names list org number,
        // report number, type, year, period and currency number in that order, e.g.
        // O01.R01.BS.2023.12.CNY.xlsx.
        for (long id : new long[] {R1, R2}) {
            String number = id == R1 ? "R01" : "R02";
            save("dmw_fi_report_eas", id, "number", number, "name", "资产负债表", "org", 6_300_002_001L, "reporttype", "BS",
                    "reportyear", 2023, "reportperiod", 12, "currency", 6_300_003_001L, "reporttime", "2023-12");
        }
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** Uploads the files through the upload dialog of the list and confirms it. */
    private static void upload(ListView list, String... names) {
        // The toolbar click must come first, because Host.child(list) is read right after it to
        // reach the dialog it opened.
        Host.itemClick(list, "batch_import", null);
        FormView dialog = Host.child(list);
        for (String name : names) {
            // Each file's content is its own name in UTF-8, so later assertions can read a
            // downloaded or zipped file back and compare it with that name.
            Host.upload(dialog, "attachmentpanelap", name, name.getBytes(StandardCharsets.UTF_8));
        }
        Host.click(dialog, "btnok");
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources on the existing variable closes the stream even when readAllBytes
        // throws.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A file named by a report's keys is attached to it; a name with a missing part is reported. */
    @Test
    void uploadedFilesAreMatchedToTheirReportsByName() {
        ListView list = Host.openList("dmw_fi_report_eas");
        // The second name lacks the period part (2023.CNY instead of 2023.12.CNY), so only the
        // first can match R01.
        upload(list, "O01.R01.BS.2023.12.CNY.xlsx", "O01.R01.BS.2023.CNY.xlsx");

        // A single tip is expected: a count line (1 matched, 1 failed), then one line naming each
        // file that failed.
        assertEquals(List.of("匹配成功1张报表，匹配失败1张报表\nO01.R01.BS.2023.CNY.xlsx报表匹配失败\n"), Host.notices(list, "tip"));
        assertEquals(1, TestData.load("dmw_fi_report_eas", R1).getInt("attachnum"));
        assertEquals(0, TestData.load("dmw_fi_report_eas", R2).getInt("attachnum"));
    }

    /** Preview and open one report; download and print the files of the chosen ones. */
    @Test
    void previewsOpensDownloadsAndPrintsReports() {
        ListView list = Host.openList("dmw_fi_report_eas");
        upload(list, "O01.R01.BS.2023.12.CNY.xlsx", "O01.R02.BS.2023.12.CNY.xlsx");
        // The urls are read only after upload, since the attachments exist only once the dialog is
        // confirmed.
        String url1 = (String) AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", R1, "attachmentpanelap").get(0).get("url");
        String url2 = (String) AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", R2, "attachmentpanelap").get(0).get("url");

        Host.select(list, R1);
        Host.itemClick(list, "opcolumn", "viewreport");
        assertEquals(List.of("O01.R01.BS.2023.12.CNY.xlsx"), Host.notices(list, "preview"));
        Host.itemClick(list, "viewdoc", null);
        FormView report = Host.child(list);
        assertEquals("R01", report.getModel().getValue("number"));

        // With two rows chosen, viewdoc is refused with the one-row-only tip instead of opening a
        // bill.
        Host.select(list, R1, R2);
        Host.itemClick(list, "viewdoc", null);
        assertTrue(Host.notices(list, "tip").contains("只能选择一条数据。"));
        Host.itemClick(list, "batch_export", null);
        Host.itemClick(list, "batch_print", null);
        // Export and print each give one download notice per chosen report, in selection order, so
        // the urls appear twice: url1, url2, url1, url2.
        assertEquals(List.of(url1, url2, url1, url2), Host.notices(list, "download"));
    }

    /** Two reports are exported as one zip of their files, named by each report; one report's file is downloaded as it is. */
    @Test
    void exportsTwoReportsAsAZip() throws IOException {
        ListView list = Host.openList("dmw_fi_report_eas");
        upload(list, "O01.R01.BS.2023.12.CNY.xlsx", "O01.R02.BS.2023.12.CNY.xlsx");
        Host.select(list, R1, R2);
        Host.itemClick(list, "batch_exportzip", null);

        // The first download notice is the temp-file url of the zip built from both reports.
        String zipUrl = Host.notices(list, "download").get(0);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(zipUrl))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Entry names carry a 14-digit timestamp that differs between runs. Replacing it
                // with <time> keeps the expected names fixed, and the entry's bytes (its upload
                // name) are appended after a space.
                entries.add(e.getName().replaceAll("\\d{14}", "<time>") + " " + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each entry is named org name-year-period-report number-report name-<time>.xlsx, e.g.
        // 总部-2023-12-R01-资产负债表-<time>.xlsx.
        assertEquals(List.of("总部-2023-12-R01-资产负债表-<time>.xlsx O01.R01.BS.2023.12.CNY.xlsx",
                "总部-2023-12-R02-资产负债表-<time>.xlsx O01.R02.BS.2023.12.CNY.xlsx"), entries);

        Host.select(list, R1);
        Host.itemClick(list, "batch_exportzip", null);
        // With one row chosen the file is downloaded as it is. The newest notice is taken because
        // the list still holds the zip url from above.
        List<String> downloads = Host.notices(list, "download");
        assertEquals("O01.R01.BS.2023.12.CNY.xlsx", read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(
                downloads.get(downloads.size() - 1))));
    }

    /** The bill previews, prints and downloads its one file, refuses to download two, and deletes itself from the list. */
    @Test
    void theReportBillShowsItsFileAndDeletesItself() throws IOException {
        ListView list = Host.openList("dmw_fi_report_eas");
        upload(list, "O01.R01.BS.2023.12.CNY.xlsx");
        Host.select(list, R1);
        Host.itemClick(list, "viewdoc", null);
        FormView report = Host.child(list);

        Host.itemClick(report, "previewreport", null);
        Host.itemClick(report, "print", null);
        Host.itemClick(report, "downloadreport", null);
        assertEquals(List.of("O01.R01.BS.2023.12.CNY.xlsx"), Host.notices(report, "preview"));
        // downloadreport hands out the attachment's own url, while the url notice checked next
        // points at a temp file with the same bytes.
        assertEquals(AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", R1, "attachmentpanelap").get(0).get("url"),
                Host.notices(report, "download").get(0));
        assertEquals("O01.R01.BS.2023.12.CNY.xlsx", read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(
                Host.notices(report, "url").get(0))));

        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("b.xlsx", new byte[] {1}, 60);
        // A second attachment on R1 makes its file count two, which the next download must refuse.
        FileUtils.uploadFilePanel("dmw_fi_report_eas", R1, "b.xlsx", temp, "dmw_rpt");
        Host.itemClick(report, "downloadreport", null);
        assertEquals(List.of("附件数量不唯一，暂不支持下载。"), Host.notices(report, "tip"));

        Host.itemClick(report, "bar_del", "delete");
        assertTrue(report.isClosed());
        // After the bill deletes R1 and closes, only R2 is left among the list rows.
        assertEquals(List.of(R2), list.getRows().stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
    }

    /** The test list opens the upload dialog and downloads the files of its first chosen row. */
    @Test
    void testListUploadsAndDownloads() {
        save("dmw_test123", 6_300_004_001L, "number", "T1");
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a.xlsx", new byte[] {1}, 60);
        // The file is attached straight through FileUtils, so this list needs no upload dialog to
        // have something to download.
        FileUtils.uploadFilePanel("dmw_test123", 6_300_004_001L, "a.xlsx", temp, "dmw_rpt");
        ListView list = Host.openList("dmw_test123");
        Host.itemClick(list, "baritemap1", null);
        // baritemap1 opens the dmw_rptfileupload form as a child of the list.
        assertEquals("dmw_rptfileupload", Host.child(list).getEntityId());

        Host.select(list, 6_300_004_001L);
        Host.itemClick(list, "baritemap2", null);
        // baritemap2 downloads by attachment url, as the report list does.
        assertEquals(List.of(AttachmentServiceHelper.getAttachments("dmw_test123", 6_300_004_001L, "attachmentpanelap").get(0).get("url")),
                Host.notices(list, "download"));
    }
}
