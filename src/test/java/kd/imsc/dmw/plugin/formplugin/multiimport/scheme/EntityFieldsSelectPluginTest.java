/*
 * Tests the field picker opened for an entity: it lists the entity's fields with the given ones
 * already selected, and OK returns the selected field keys as a comma-joined string before
 * closing.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The field picker of an entity.
 */
class EntityFieldsSelectPluginTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** The entity's fields are listed with the given ones picked; OK hands back the picked keys. */
    @Test
    void listsTheFieldsAndReturnsThePickedKeys() {
        // Logged in here because this class has no setup method.
        Session.login(SchemeFixture.USER, 0L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dmw_entity_fields");
        p.setCustomParam("entity_number", "bd_measureunits");
        // "name" is preselected, so selection index 1 is expected, given the listed order of
        // number, name, id.
        p.setCustomParam("entity_fields", "name");
        FormView picker = Host.open(p);
        assertEquals(List.of("number", "name", "id"),
                picker.getModel().getEntryEntity("fieldsentry").stream().map(r -> r.getString("field_key")).toList());
        assertArrayEquals(new int[] {1}, (int[]) picker.ui("fieldsentry").get("selected"));

        // Selecting rows 0 and 1 makes OK return "number,name" and close the picker.
        Host.selectRows(picker, "fieldsentry", 0, 1);
        Host.click(picker, "btnok");
        assertEquals("number,name", picker.returnData());
        assertEquals(true, picker.isClosed());
    }
}
