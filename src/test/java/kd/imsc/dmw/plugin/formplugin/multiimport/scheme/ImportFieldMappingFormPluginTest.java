/*
 * Tests the field-mapping page reached from the import scheme guide. Setup saves the scheme
 * fixture data and logs in. One test maps a field by formula and checks that the saved entry keeps
 * the formula JSON. The other checks the limit on key fields, the sheet-qualified column names
 * when two sheets are chosen, and that a saved two-sheet scheme reopens with its relation field
 * shown. SchemeFixture.guide and SchemeFixture.mapping open the guide and its mapping page.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The field-mapping page of the guide: formulas, key fields, several sheets.
 */
class ImportFieldMappingFormPluginTest {

    @BeforeEach
    void data() {
        SchemeFixture.create();
        Session.login(SchemeFixture.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** A field computed by a formula: the formula dialog gets the template's columns and the functions; the formula is saved. */
    @Test
    void mapsAFieldByAFormula() {
        ListView list = Host.openList("dmw_impscheme");
        // Opens scheme S001 from the list with a template whose columns are 编码 and 名称.
        FormView guide = SchemeFixture.guide(list, "S001", "编码", "名称");
        FormView mapping = SchemeFixture.mapping(guide);
        // Choosing value "B" for row 0 leaves sheetfield empty, because the field is computed
        // rather than read from a column.
        Host.setValue(mapping, "selectvalue", "B", 0);
        assertEquals("", mapping.getModel().getValue("sheetfield", 0));

        Host.selectRows(mapping, "entryentity", 0);
        // The formula dialog is given the template columns as tree nodes, such as S1.A, and the
        // function types, which include CONCAT.
        Host.click(mapping, "formuladesc");
        FormView dialog = Host.child(mapping);
        assertEquals("botp_formula", dialog.getEntityId());
        assertTrue(((String) dialog.getFormShowParameter().getCustomParam("treenodes")).contains("S1.A"));
        assertTrue(((String) dialog.getFormShowParameter().getCustomParam("functiontypes")).contains("CONCAT"));
        // The dialog hands back JSON; only its exprDesc is shown in the grid, while the whole JSON
        // is kept.
        dialog.returnDataToParent("{\"expression\":\"S1.A&S1.B\",\"exprDesc\":\"编码&名称\"}");
        Host.close(dialog);
        assertEquals("编码&名称", mapping.getModel().getValue("formuladesc", 0));

        // Saving the guide stores the JSON unchanged in formula_tag of the first sub-entry.
        Host.click(guide, "btnsave");
        DynamicObject row = SchemeFixture.scheme("S001").getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(List.of("B", "编码&名称", "{\"expression\":\"S1.A&S1.B\",\"exprDesc\":\"编码&名称\"}"),
                List.of(row.getString("selectvalue"), row.getString("formuladesc"), row.getString("formula_tag")));
    }

    /** More than five key fields are refused; a second sheet qualifies the mapped columns; a scheme over two sheets saved after its page was rebuilt reopens with its relation field. */
    @Test
    void limitsKeyFieldsAndKeepsTheSheetRelation() {
        ListView list = Host.openList("dmw_impscheme");
        Host.itemClick(list, "newone", "newone");
        FormView guide = Host.child(list);
        // A template with two sheets, "单位" and "明细", each with its own column headers.
        byte[] template = SchemeFixture.xlsx(new String[] {"单位", "编码", "名称"}, new String[] {"明细", "编码", "换算"});
        Host.upload(guide, "scheme_attachment", "tpl.xlsx", template);
        Host.setValue(guide, "billno", "S001");
        Host.setValue(guide, "billname", "两页签");
        Host.setValue(guide, "targetobjs", new Object[] {SchemeFixture.TARGET});
        FormView mapping = SchemeFixture.mapping(guide);
        Host.setValue(mapping, "std_import_way", "override");
        // Six keys are given with leading and trailing commas; more than five are refused with a
        // tip, and the value is cleared.
        Host.setValue(mapping, "std_import_rele", ",a,b,c,d,e,f,");
        assertEquals(List.of("数据替换规则的唯一值选择不能超过五个字段，请重新确认字段。"), Host.notices(mapping, "tip"));
        assertEquals("", mapping.getModel().getValue("std_import_rele"));
        Host.setValue(mapping, "std_import_way", "new");
        Host.setValue(mapping, "mul_template_sheet_combo", "单位");
        // Once two sheets are chosen, the mapped column carries its sheet name, as in "单位.编码".
        Host.setValue(mapping, "mul_template_sheet_combo", ",单位,明细,");
        assertEquals("单位.编码", mapping.getModel().getValue("sheetfield", 0));
        Host.setValue(mapping, "sheet_rele_combo", "编码");
        // The template is uploaded again before saving, so the page is rebuilt ahead of the save.
        Host.upload(guide, "scheme_attachment", "tpl.xlsx", template);
        Host.click(guide, "btnsave");
        DynamicObject scheme = SchemeFixture.scheme("S001");
        // The source sheets are saved comma-joined with a trailing comma.
        assertEquals("单位,明细,", scheme.getDynamicObjectCollection("entryentity").get(0).getString("sourcesheet"));

        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("dmw_impscheme");
        p.setPkId(scheme.getPkValue());
        FormView form = Host.open(p);
        // Editing the saved scheme rebuilds the mapping page, which must show the relation field
        // with its saved value "编码".
        Host.itemClick(form, "modifyone", "modifyone");
        FormView edit = Host.child(form);
        FormView reopened = SchemeFixture.mapping(edit);
        assertEquals(List.of("编码", true), List.of(reopened.getModel().getValue("sheet_rele_combo"), reopened.ui("sheet_rele_combo").get("visible")));
        Host.click(edit, "btnsave");
        // The success message is read on the base form and begins with a space.
        assertEquals(List.of(" 修改成功。"), Host.notices(form, "success"));
    }
}
