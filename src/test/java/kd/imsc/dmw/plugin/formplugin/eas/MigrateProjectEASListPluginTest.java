/*
 * Opens saved projects from the project list. The number hyperlink opens the guide in edit mode
 * under an edit lock held by the logged-in user, and tblcopy starts a new project from a chosen
 * one. Session.login switches the acting user between steps, so the order of logins decides who
 * holds or asks for the lock.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * Saved projects opened from the project list.
 */
class MigrateProjectEASListPluginTest {

    /**
     * A second user who asks for the lock while the first holds it.
     */
    private static final long OTHER_USER = 5_000_000_002L;

    @BeforeEach
    void data() {
        EasGuideData.create("GUIDE");
        kd.imsc.dmw.TestData.save("bos_user", OTHER_USER, "number", "li", "name", "李四");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** The number link opens the project in the guide with its edit lock; another user gets the lock message. */
    @Test
    void opensASavedProjectForEditingUnderItsLock() {
        // Project status D with check D, and one migration row in status C.
        DynamicObject project = EasGuideData.project("D", "D", "C");
        DynamicObject row = project.getDynamicObjectCollection("treeentryentity").get(0);
        // The row refers to the execution by its id as text, matching the numeric key saved on the
        // next line.
        row.set("iscexcutionid", "5000007001");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {project});
        kd.imsc.dmw.TestData.save("isc_data_copy_execution", 5_000_007_001L, "total_count", 10, "success_count", 8,
                "failed_count", 1, "ignored_count", 1);

        ListView list = Host.openList("dmw_project_eas");
        Host.hyperlink(list, "number", EasGuideData.PROJECT);
        FormView guide = Host.child(list);
        assertEquals(OperationStatus.EDIT, guide.getFormShowParameter().getStatus());
        // A project whose check passed opens on the third tab, with the label 检查通过 and its number
        // P001.
        assertEquals(List.of("tabpageap3", "检查通过", "P001"), List.of(guide.ui("guidecontent").get("current"),
                guide.ui("statuslabel").get("text"), guide.ui("projectnumlab").get("text")));
        // The detail is built from the execution's counts: total 10, success 8, failed 1, ignored
        // 1.
        assertEquals("共10行，成功8行，失败1行，忽略1行", guide.getModel().getValue("migratedeatil", 0));

        Session.login(OTHER_USER, 0L);
        ListView otherList = Host.openList("dmw_project_eas");
        Host.hyperlink(otherList, "number", EasGuideData.PROJECT);
        // The message names the project and the user who holds the lock.
        assertEquals(List.of("P001:演示用户正在PC端编辑该记录，请稍后再试或联系管理员。"), Host.notices(otherList, "confirm"));
        Host.answer(otherList, MessageBoxResult.Yes);
        // Answering Yes opens the project read-only for the second user.
        assertEquals(OperationStatus.VIEW, Host.child(otherList).getFormShowParameter().getStatus());

        // The guide is closed as its holder, which frees the lock, so the second user then gets
        // edit mode.
        Session.login(EasGuideData.USER, 0L);
        Host.close(guide);
        Session.login(OTHER_USER, 0L);
        Host.hyperlink(otherList, "number", EasGuideData.PROJECT);
        assertEquals(OperationStatus.EDIT, Host.child(otherList).getFormShowParameter().getStatus());
    }

    /** A copy takes the scheme, link and scope of the project and saves as a new project. */
    @Test
    void copiesAProjectIntoANewOne() {
        DynamicObject original = EasGuideData.project("G", "D", "C");
        ListView list = Host.openList("dmw_project_eas");
        Host.select(list, EasGuideData.PROJECT);
        Host.itemClick(list, "tblcopy", null);
        FormView guide = Host.child(list);
        // A copy opens on the first tab carrying the original's scheme and link.
        assertEquals(List.of("tabpageap1", EasGuideData.SCHEME, EasGuideData.LINK), List.of(guide.ui("guidecontent").get("current"),
                ((DynamicObject) guide.getModel().getValue("migratescheme")).getPkValue(),
                ((DynamicObject) guide.getModel().getValue("dblink")).getPkValue()));

        Host.setValue(guide, "projectname", "复制项目");
        Host.setValue(guide, "confirmxhbackup", true);
        Host.setValue(guide, "migrateillustrate", true);
        Host.click(guide, "btnnext");
        Host.click(guide, "btnnext");
        // Two next steps, then a Yes to the confirmation, save the copy.
        Host.answer(guide, MessageBoxResult.Yes);

        DynamicObject copy = BusinessDataServiceHelper.loadSingle("dmw_project_eas",
                new QFilter[] {new QFilter("name", "=", "复制项目")});
        // The copy starts again at status A, with its migration row at A, and keeps scheme S-A.
        assertEquals(List.of("A", "A", EasGuideData.SCHEME), List.of(copy.getString("projectstatus"),
                copy.getDynamicObjectCollection("treeentryentity").get(0).getString("migratestatus"), copy.get("migratescheme_id")));
        assertNotEquals(original.getString("number"), copy.getString("number"));
        // It gets its own number and new row keys, so it shares no record with the original.
        assertNotEquals(original.getDynamicObjectCollection("treeentryentity").get(0).getPkValue(),
                copy.getDynamicObjectCollection("treeentryentity").get(0).getPkValue());
    }
}
