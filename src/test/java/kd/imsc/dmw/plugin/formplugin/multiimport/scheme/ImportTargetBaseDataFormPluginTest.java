package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * An import target: the key fields it offers follow its entity; they are kept only for ways that update data.
 */
class ImportTargetBaseDataFormPluginTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** The entity's importable fields and its key are offered; the way "new" hides and clears them. */
    @Test
    void offersTheEntityFieldsForUpdatingWaysOnly() {
        TestData.save("bos_entitymeta", 5_000_010_301L, "number", "bd_measureunits", "name", "计量单位");
        Session.login(SchemeFixture.USER, 0L);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("dmw_importtarget");
        FormView form = Host.open(p);

        Host.setValue(form, "entitymeta", 5_000_010_301L);
        @SuppressWarnings("unchecked")
        List<ComboItem> items = (List<ComboItem>) form.ui("mulreplacefield").get("items");
        assertEquals(List.of("number", "name", "id"), items.stream().map(ComboItem::getValue).toList());
        assertEquals(List.of("编码", "名称", "内码"), items.stream().map(i -> i.getCaption().getLocaleValue()).toList());

        Host.setValue(form, "importway", "override");
        Host.setValue(form, "mulreplacefield", ",number,");
        assertEquals(true, form.ui("mulreplacefield").get("visible"));
        Host.setValue(form, "importway", "new");
        assertEquals(false, form.ui("mulreplacefield").get("visible"));
        assertEquals("", form.getModel().getValue("mulreplacefield"));
    }
}
