/*
 * Checks the module form opened from the module list. The sort number follows the highest sibling
 * of the same type and parent, the number and name follow the chosen app, the relied-on module
 * picker offers other modules, and a saved module is enabled. data() adds module ap (sort 7) under
 * area fi and app ar to the guide data.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The module form.
 */
class ModuleEditPluginTest {

    /**
     * The area module fi from EasGuideData (type A, sort 1), which gl and ap sit under.
     */
    private static final long AREA = 5_000_002_001L;

    @BeforeEach
    void data() {
        EasGuideData.create("GUIDE");
        TestData.save("dmw_module_eas", 5_000_002_003L, "number", "ap", "name", "应付", "type", "B", "parent", AREA, "enable", true,
                "sortnum", 7);
        TestData.save("bos_devportal_bizapp", 5_000_010_002L, "number", "ar", "name", "应收");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** A new module from the list, numbered after the highest of its type (and parent), named after its app; no parent gives 1; saved enabled. */
    @Test
    void numbersANewModuleAfterItsSiblings() {
        ListView list = Host.openList("dmw_module_eas");
        Host.itemClick(list, "tblnew", "new");
        FormView form = Host.child(list);
        Host.setValue(form, "type", "B");
        // Type B with no parent has no siblings, so the number is 1.
        assertEquals(1, form.getModel().getValue("sortnum"));
        Host.setValue(form, "parent", AREA);
        // Under AREA the siblings are gl (1) and ap (7), so the highest is 7 and the new one gets
        // 8.
        assertEquals(8, form.getModel().getValue("sortnum"));
        Host.setValue(form, "type", "A");
        // Type A holds only fi (1), so the number becomes 2.
        assertEquals(2, form.getModel().getValue("sortnum"));
        Host.setValue(form, "bizapp", 5_000_010_002L);
        assertEquals(List.of("ar", "应收"), List.of(form.getModel().getValue("number"), form.getModel().getValue("name")));

        ListView relyOn = Host.f7(Host.open(module(EasGuideData.MODULE)), "relymodule");
        // Opened for gl, the picker lists AREA and ap, but not gl itself.
        assertEquals(List.of(AREA, 5_000_002_003L), relyOn.getRows().stream().map(r -> r.getPkValue()).toList());
        Host.itemClick(form, "save", "save");
        assertEquals(true, TestData.load("dmw_module_eas", (Long) form.getModel().getDataEntity().getPkValue()).getBoolean("enable"));
    }

    /**
     * Builds a show parameter for the module form: add-new mode for a null key, edit mode
     * otherwise.
     */
    private static BaseShowParameter module(Long pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("dmw_module_eas");
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return p;
    }
}
