/*
 * Drives the scheme detail form dmw_impscheme through Host. Each test starts from the users and
 * the measure-unit target that SchemeFixture.create saves, with USER logged in. Schemes are first
 * saved through the guide with SchemeFixture, then reopened read-only with the private open
 * helper, edited in the guide child, copied, or given more target rows. Results are checked both
 * on the live form model and on the record reloaded with TestData.load, and Session.login switches
 * the current user between steps.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The scheme's detail form: opening it, editing in the guide, copying, its target rows.
 */
class ImptSchemeFormPluginTest {

    /**
     * Runs before each test: the records are saved first, then USER is logged in, so every scheme
     * a test saves through the guide has USER as creator unless the test logs in as OTHER first.
     */
    @BeforeEach
    void data() {
        SchemeFixture.create();
        Session.login(SchemeFixture.USER, 0L);
    }

    /**
     * Calls Platform.reset after each test so the records, sessions and views of one test do not
     * carry into the next.
     */
    @AfterEach
    void reset() {
        Platform.reset();
    }

    /**
     * Opens an existing scheme by primary key in VIEW status, as a row is opened for reading. The
     * returned view can already be closed when opening is refused, which the creator-only test
     * relies on.
     */
    private static FormView open(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("dmw_impscheme");
        p.setPkId(pk);
        p.setStatus(OperationStatus.VIEW);
        return Host.open(p);
    }

    /** The rows show their replace keys and sheets by name; another user cannot open a private scheme. */
    @Test
    void showsASchemeToItsCreatorOnly() {
        // The row values are written after the guide save and saved again, so the form has to turn
        // the stored comma-separated keys and sheet names into display text. The leading and
        // trailing commas of sourcesheet are part of that test.
        DynamicObject scheme = SchemeFixture.saved("S001");
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").get(0);
        row.set("replacekeyfield", "number,name");
        row.set("sourcesheet", ",单位,明细,");
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        FormView form = open(scheme.getPkValue());
        // Expected display: number,name becomes the two field captions joined by a space, and
        // ,单位,明细, loses its outer commas and is joined by a space.
        assertEquals(List.of("编码 名称", "单位 明细"), List.of(form.getModel().getValue("replacekeyword", 0),
                form.getModel().getValue("sourcesheetview", 0)));

        // The scheme is not shared, so when OTHER opens it the form closes at once and raises the
        // access-rights error.
        Session.login(SchemeFixture.OTHER, 0L);
        FormView other = open(scheme.getPkValue());
        assertTrue(other.isClosed());
        assertEquals(List.of("你无该数据的访问权限。"), Host.notices(other, "error"));
    }

    /** Edit in the guide: a mapping the user set by hand comes back as saved, and is saved again. */
    @Test
    void editsASchemeInTheGuideWithItsMappings() {
        ListView list = Host.openList("dmw_impscheme");
        // Row 0 is mapped to 代码 by hand before the first save, so reopening the guide must bring
        // back that stored mapping rather than a fresh name match.
        FormView guide = SchemeFixture.guide(list, "S001", "代码", "名称");
        Host.setValue(SchemeFixture.mapping(guide), "sheetfield", "代码", 0);
        Host.click(guide, "btnsave");
        DynamicObject scheme = SchemeFixture.scheme("S001");

        FormView form = open(scheme.getPkValue());
        // modifyone on the view form opens the guide as a child, filled from the saved scheme,
        // including its name S001方案.
        Host.itemClick(form, "modifyone", "modifyone");
        FormView edit = Host.child(form);
        assertEquals("S001方案", edit.getModel().getValue("billname"));
        FormView mapping = SchemeFixture.mapping(edit);
        assertEquals(List.of("代码", "名称"), List.of(mapping.getModel().getValue("sheetfield", 0), mapping.getModel().getValue("sheetfield", 1)));
        Host.setValue(edit, "billname", "单位导入");
        // A second template upload replaces the first, since afterwards exactly one attachment,
        // tpl2.xlsx, is stored. The test chooses the sheet and maps row 0 again after the upload,
        // before it clicks btnsave.
        Host.upload(edit, "scheme_attachment", "tpl2.xlsx", SchemeFixture.xlsx(new String[] {"单位", "代码", "名称"}));
        Host.setValue(SchemeFixture.mapping(edit), "mul_template_sheet_combo", "单位");
        Host.setValue(SchemeFixture.mapping(edit), "sheetfield", "代码", 0);
        Host.click(edit, "btnsave");

        // The success notice lands on the parent view form, and that form's name shows the edited
        // billname without being reopened.
        assertEquals(List.of(" 修改成功。"), Host.notices(form, "success"));
        assertEquals("单位导入", form.getModel().getValue("name"));
        DynamicObject saved = TestData.load("dmw_impscheme", (Long) scheme.getPkValue());
        // textfield of the first sub-entry row holds the sheet column mapped to the first field.
        assertEquals("代码", saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")
                .get(0).getString("textfield"));
        List<Map<String, Object>> templates = AttachmentServiceHelper.getAttachments("dmw_impscheme", scheme.getPkValue(), "attachmentpanelap");
        assertEquals(List.of("tpl2.xlsx"), List.of(templates.get(0).get("name")));
        assertEquals(1, templates.size());
    }

    /** A copy of another user's shared scheme, opened from the list, is saved at once as his own under a new number, disabled, with the template attached. */
    @Test
    void copiesASchemeWithItsTemplate() {
        // The source scheme is saved as OTHER, so OTHER is its creator. shared is set to 1 so that
        // USER can open it from the list after logging back in.
        Session.login(SchemeFixture.OTHER, 0L);
        DynamicObject scheme = SchemeFixture.saved("S001");
        scheme.set("shared", "1");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        Session.login(SchemeFixture.USER, 0L);
        ListView list = Host.openList("dmw_impscheme");
        Host.hyperlink(list, "number", scheme.getPkValue());
        FormView form = Host.child(list);
        // No save click follows. The copy is already stored when its child form opens, so its
        // primary key can be loaded straight from TestData.
        Host.itemClick(form, "copy", "copy");
        FormView copy = Host.child(form);

        Object copyId = copy.getModel().getDataEntity().getPkValue();
        DynamicObject saved = TestData.load("dmw_impscheme", (Long) copyId);
        // The copy gets the _copy suffix on its name, enable 0 and USER as creator, even though
        // the source belongs to OTHER.
        assertEquals(List.of("S001方案_copy", "0", SchemeFixture.USER), List.of(saved.getString("name"), saved.getString("enable"),
                saved.getLong("creator.id")));
        // Only a non-empty number that differs from the source is required; the exact generated
        // number is not pinned.
        assertTrue(!"S001".equals(saved.getString("number")) && !saved.getString("number").isEmpty());
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("tpl.xlsx", AttachmentServiceHelper.getAttachments("dmw_impscheme", copyId, "attachmentpanelap").get(0).get("name"));
    }

    /** A target added to tarmeta adds its row; the field picker of a row fills relpropname. */
    @Test
    void keepsTargetRowsInStepAndPicksTheRelationField() {
        // A second target for bos_user with order 2, so that it sorts after the measure-unit
        // target of order 1.
        TestData.save("dmw_importtarget", 5_000_010_102L, "number", "T02", "name", "用户", "target_formid", "bos_user",
                "importcode", "00.02", "importway", "new", "order", 2, "cloud", "bos", "checkgroup", "0");
        DynamicObject scheme = SchemeFixture.saved("S001");
        FormView form = open(scheme.getPkValue());
        // Setting tarmeta to both target ids adds one entry row per target. The new bos_user row
        // sits at index 1, after the existing measure-unit row.
        Host.setValue(form, "tarmeta", new Object[] {SchemeFixture.TARGET, 5_000_010_102L});
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        assertEquals("bos_user", ((DynamicObject) form.getModel().getValue("billentity", 1)).getString("target_formid"));

        // Row 1 is selected first, so the picker opened from relpropname receives that row's
        // target form id, bos_user, as the custom parameter formId.
        Host.selectRows(form, "entryentity", 1);
        Host.click(form, "relpropname");
        FormView picker = Host.child(form);
        assertEquals("bos_user", picker.getFormShowParameter().getCustomParam("formId"));
        Map<String, Object> picked = new HashMap<>();
        picked.put("text", "number");
        // The picker returns a map whose text value is written into relpropname of the selected
        // row, index 1.
        picker.returnDataToParent(picked);
        Host.close(picker);
        assertEquals("number", form.getModel().getValue("relpropname", 1));
    }
}
