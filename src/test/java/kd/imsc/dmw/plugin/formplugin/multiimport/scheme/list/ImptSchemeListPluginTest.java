/*
 * Exercises the scheme list dmw_impscheme: which rows a user sees, the share and private actions,
 * export of one scheme to a zip and import of that zip as a new scheme, refusals of export and of
 * an altered zip, and the cloud scheme list child. Schemes are made either directly with
 * TestData.save or through the guide with SchemeFixture.saved, which also attaches tpl.xlsx. The
 * private download and entries helpers read the exported zip back from the temp file cache, so
 * tests can inspect or alter it before importing it.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import standin.Files;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The scheme list: own and shared schemes, share, export and import of a scheme file, the cloud schemes.
 */
class ImptSchemeListPluginTest {

    /**
     * Saves the records, then logs USER in, so guide-saved schemes in every test belong to USER.
     */
    @BeforeEach
    void data() {
        SchemeFixture.create();
        Session.login(SchemeFixture.USER, 0L);
    }

    /**
     * Calls Platform.reset after each test so stored schemes, files and logins do not leak between
     * tests.
     */
    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** A user sees the schemes he made and those others shared. */
    @Test
    void listsOwnAndSharedSchemes() {
        // A is USER's private scheme, B is OTHER's shared one, and C is OTHER's private one. Rows
        // are sorted before the comparison because list order is not pinned.
        TestData.save("dmw_impscheme", 5_000_010_201L, "number", "A", "creator", SchemeFixture.USER, "shared", "0");
        TestData.save("dmw_impscheme", 5_000_010_202L, "number", "B", "creator", SchemeFixture.OTHER, "shared", "1");
        TestData.save("dmw_impscheme", 5_000_010_203L, "number", "C", "creator", SchemeFixture.OTHER, "shared", "0");
        ListView list = Host.openList("dmw_impscheme");
        assertEquals(List.of("A", "B"), list.getRows().stream().map(r -> r.getString("number")).sorted().toList());
    }

    /** Share and make private from the list, each with its own message; refused for another user's scheme. */
    @Test
    void sharesAndMakesPrivate() {
        DynamicObject scheme = SchemeFixture.saved("S001");
        ListView list = Host.openList("dmw_impscheme");
        Host.select(list, scheme.getPkValue());
        // share acts on the selected row and sets shared to 1 in the stored record.
        Host.itemClick(list, "share", "share");
        assertEquals("1", TestData.load("dmw_impscheme", (Long) scheme.getPkValue()).getString("shared"));
        Session.login(SchemeFixture.OTHER, 0L);
        ListView others = Host.openList("dmw_impscheme");
        Host.select(others, scheme.getPkValue());
        // As OTHER, private on USER's scheme fails through the operation result's validation
        // message, and the stored flag stays 1.
        assertEquals("共享或取消共享失败，该方案不是由本人创建。", Host.itemClick(others, "private", "private")
                .getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("1", TestData.load("dmw_impscheme", (Long) scheme.getPkValue()).getString("shared"));
        // Back as USER, the list opened earlier is reused, so both success notices gather on that
        // one view in the order of the actions.
        Session.login(SchemeFixture.USER, 0L);
        Host.itemClick(list, "private", "private");
        assertEquals("0", TestData.load("dmw_impscheme", (Long) scheme.getPkValue()).getString("shared"));
        assertEquals(List.of("共享成功", "取消共享成功"), Host.notices(list, "success"));
    }

    /** Export a scheme (template and d.sch in a zip, its download granted), import the zip as a new scheme with its formula and a number of its own. */
    @Test
    void exportsASchemeAndImportsItAsANewOne() throws IOException {
        DynamicObject scheme = SchemeFixture.saved("S001");
        // The first sub-entry row gets a select value and formula fields after the guide save, so
        // the export and import round trip has to carry them through the zip.
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        row.set("selectvalue", "B");
        row.set("formuladesc", "编码&名称");
        row.set("formula", "{\"expression\":\"S1.A&S1.B\"}");
        row.set("formula_tag", "{\"expression\":\"S1.A&S1.B\"}");
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        ListView list = Host.openList("dmw_impscheme");
        Host.select(list, scheme.getPkValue());
        Host.itemClick(list, "tblexport", "tblexport");
        // Export puts a download notice on the list. Its url must be the one and only file granted
        // to USER for download.
        String url = Host.notices(list, "download").get(0);
        assertEquals(Set.of(url), Files.downloadable(SchemeFixture.USER));
        byte[] zip = download(url);
        // Entry order is checked too: the template first, then d.sch.
        assertEquals(List.of("tpl.xlsx", "d.sch"), entries(zip));

        Host.itemClick(list, "tblimport", "tblimport");
        FormView dialog = Host.child(list);
        // The exported zip is uploaded unchanged, and btnok imports it as a new scheme beside the
        // source.
        Host.upload(dialog, "attachmentpanelap", "S001.zip", zip);
        Host.click(dialog, "btnok");

        assertEquals(List.of(" 保存成功。"), Host.notices(list, "success"));
        assertEquals(2, list.getRows().size());
        // The imported scheme is the row whose id differs from the source. It must have a
        // non-empty number, come disabled and unshared, and keep selectvalue, formuladesc and
        // formula_tag.
        Object copyId = list.getRows().stream().map(DynamicObject::getPkValue).filter(id -> !id.equals(scheme.getPkValue())).findFirst().get();
        DynamicObject copy = TestData.load("dmw_impscheme", (Long) copyId);
        assertNotEquals("", copy.getString("number"));
        assertEquals(List.of("0", "0"), List.of(copy.getString("enable"), copy.getString("shared")));
        DynamicObject copied = copy.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(List.of("B", "编码&名称", "{\"expression\":\"S1.A&S1.B\"}"),
                List.of(copied.getString("selectvalue"), copied.getString("formuladesc"), copied.getString("formula_tag")));
        assertEquals("tpl.xlsx", AttachmentServiceHelper.getAttachments("dmw_impscheme", copyId, "attachmentpanelap").get(0).get("name"));
    }

    /** Export refused for a disabled scheme and for two schemes at once; a zip whose template was edited is refused on import, and Cancel closes the dialog. */
    @Test
    void refusesExportsAndTamperedFiles() throws IOException {
        DynamicObject scheme = SchemeFixture.saved("S001");
        DynamicObject other = SchemeFixture.saved("S002");
        ListView list = Host.openList("dmw_impscheme");
        Host.select(list, scheme.getPkValue());
        Host.itemClick(list, "tblexport", "tblexport");
        // The export runs while the scheme is still enabled, to obtain a valid zip. Disabling the
        // scheme afterwards makes the next export fail with an error notice.
        byte[] zip = download(Host.notices(list, "download").get(0));
        scheme.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        Host.itemClick(list, "tblexport", "tblexport");
        assertEquals(List.of("导出方案失败，该方案为禁用状态不支持导出。"), Host.notices(list, "error"));

        // With two rows selected, the refusal is a tip rather than an error.
        Host.select(list, scheme.getPkValue(), other.getPkValue());
        Host.itemClick(list, "tblexport", "tblexport");
        assertEquals(List.of("暂不支持多个方案导出，请选择一个方案执行导出。"), Host.notices(list, "tip"));

        Host.itemClick(list, "tblimport", "tblimport");
        FormView dialog = Host.child(list);
        // Only tpl.xlsx inside the zip is replaced, by a template without the 名称 column, and d.sch
        // stays as exported. The upload alone raises the refusal, before any OK click.
        Host.upload(dialog, "attachmentpanelap", "S001.zip",
                SchemeFixture.replaceEntry(zip, "tpl.xlsx", SchemeFixture.xlsx(new String[] {"单位", "编码"})));
        assertEquals(List.of("导入方案失败，失败原因：[方案信息被修改或者方案模板附件被修改。]"), Host.notices(dialog, "error"));
        Host.click(dialog, "btncancel");
        assertEquals(true, dialog.isClosed());
    }

    /** The cloud scheme list opens; closing it refreshes the list. */
    @Test
    void opensTheCloudSchemesAndRefreshesOnClose() {
        ListView list = Host.openList("dmw_impscheme");
        // No scheme exists in this test before the cloud list opens. The scheme saved while the
        // child is open shows up in the main list only after the close refreshes it, so the count
        // becomes 1.
        Host.itemClick(list, "opencloudscheme", "opencloudscheme");
        FormView cloud = Host.child(list);
        assertEquals("dmw_cloudschemelist", cloud.getEntityId());
        TestData.save("dmw_impscheme", 5_000_010_201L, "number", "A", "creator", SchemeFixture.USER, "shared", "0");
        Host.close(cloud);
        assertEquals(1, list.getRows().size());
    }

    /**
     * Reads the whole exported file from the common temp file cache, using the notice's url as the
     * cache key.
     */
    private static byte[] download(String url) throws IOException {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return in.readAllBytes();
        }
    }

    /**
     * Collects zip entry names in their stored order for the order-sensitive export check.
     */
    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
