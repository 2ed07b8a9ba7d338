/*
 * Checks an uploaded xlsx against the template stored on a saved multi-import scheme. Each check
 * writes the sheets to the temp file cache and gets a URL back. It passes that URL with the
 * scheme's modelinfo_tag to validateFileBySchemeTpl. A matching sheet passes, swapped columns fail
 * with the first-row message, and a different sheet name fails with the sheet-name message.
 */
package kd.imsc.dmw.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import standin.Platform;
import standin.Session;

/**
 * A data file checked against the template of a scheme.
 */
class MultiImpAttachmentHelperTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    private static BizOperationResult check(String modelInfo, String[]... sheets) {
        // The helper reads the file by URL, so the workbook is first put in the temp file cache
        // with a timeout of 600.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("data.xlsx", SchemeFixture.xlsx(sheets), 600);
        return MultiImpAttachmentHelper.validateFileBySchemeTpl(url, modelInfo);
    }

    /** The same sheets and first row pass; another first row or another sheet is refused with its reason. */
    @Test
    void checksADataFileAgainstTheSchemeTemplate() {
        SchemeFixture.create();
        // The fixture user is logged in before the saved scheme is read.
        Session.login(SchemeFixture.USER, 0L);
        String modelInfo = SchemeFixture.saved("S001").getString("modelinfo_tag");

        // Each array is one sheet: its name, then its first-row headers. This one matches the
        // template's sheet 单位 with columns 编码 then 名称.
        assertEquals(true, check(modelInfo, new String[] {"单位", "编码", "名称"}).getSuccess());
        BizOperationResult columns = check(modelInfo, new String[] {"单位", "名称", "编码"});
        BizOperationResult sheets = check(modelInfo, new String[] {"物料", "编码", "名称"});
        // Each error text ends with CR LF, so the expected strings include it.
        assertEquals(List.of(false, "上传文件首行字段与模板不一致，请更正后重新上传文件。\r\n"), List.of(columns.getSuccess(), columns.getErrorDesc()));
        assertEquals(List.of(false, "上传文件页签名称与模板不一致，请更正后重新上传文件。\r\n"), List.of(sheets.getSuccess(), sheets.getErrorDesc()));
    }
}
