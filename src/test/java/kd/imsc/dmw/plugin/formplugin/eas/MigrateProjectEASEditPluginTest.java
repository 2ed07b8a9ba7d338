/*
 * Opens saved project P001 in view mode and checks that its first check row shows the migration
 * object of its check item. CHK01 belongs to acct (会计科目) in EasGuideData.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * The record of a migration project.
 */
class MigrateProjectEASEditPluginTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** The check rows of a project show the migration object of their check item. */
    @Test
    void showsTheMigrationObjectOfEachCheckRow() {
        EasGuideData.create("GUIDE");
        Session.login(EasGuideData.USER, 0L);
        // Status D, check status D and one migration row in status C; the check row refers to
        // CHK01.
        EasGuideData.project("D", "D", "C");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dmw_project_eas");
        p.setPkId(EasGuideData.PROJECT);
        p.setStatus(OperationStatus.VIEW);
        FormView bill = Host.open(p);
        // migrateobjectcheck of row 0 is read as the check item's migration object, not as a value
        // stored on the row.
        DynamicObject object = (DynamicObject) bill.getModel().getValue("migrateobjectcheck", 0);
        assertEquals("会计科目", object.getString("name"));
    }
}
