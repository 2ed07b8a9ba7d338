/*
 * Opens the check test dialog from a check item's "checkitem" button and asserts its whole run.
 * The run needs a data source, works as a job against a unit table created in the EAS schema, and
 * reports failure with its detail. It then runs the default repair from the dialog. Other tests
 * cover refusal for an unsaved item and reopening a check sent to the background. Each test seeds
 * the "TRY" guide data and logs in. Teardown drops every EAS object made under "TRY" before
 * resetting the platform, so the next test can create the table again.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.TaskClientProxy;
import kd.imsc.dmw.TestData;
import standin.Jobs;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * One check item tried from its form in the test dialog, and repaired from there.
 */
class CheckTestDlgEditPluginTest {

    /**
     * Primary key picked into the dialog's datasource field in two of the tests.
     */
    private static final long DATA_SOURCE = 5_000_004_901L;

    @BeforeEach
    void data() {
        EasGuideData.create("TRY");
        Session.login(EasGuideData.USER, 0L);
    }

    @AfterEach
    void reset() {
        TestData.eas("TRY", "drop all objects");
        Platform.reset();
    }

    /** A data source is required; the check runs and fails with its detail; the default repair runs from the dialog. */
    @Test
    @SuppressWarnings("unchecked")
    void testsACheckItemAndRepairsFromTheDialog() {
        // The two units share number KG, so the duplicate-unit check must fail with result "B".
        TestData.eas("TRY",
            "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_BD_MeasureUnit values ('u1', 'KG', '千克'), ('u2', 'KG', '公斤')");
        ListView list = Host.openList("dmw_checkitem_eas");
        Host.hyperlink(list, "number", EasGuideData.CHECK_ITEM);
        FormView form = Host.child(list);
        Host.itemClick(form, "checkitem", "checkitem");
        FormView dialog = Host.child(form);
        // The dialog opens preset to repair type "A", and its repair combo's first item is the
        // guide data's repair.
        assertEquals(List.of("A", String.valueOf(EasGuideData.REPAIR)), List.of(dialog.getModel().getValue("repairtype"),
                dialog.getModel().getValue("repairillust")));
        ComboItem item = ((List<ComboItem>) dialog.ui("repairillust").get("items")).get(0);
        assertEquals(List.of(String.valueOf(EasGuideData.REPAIR), "补齐计量单位"), List.of(item.getValue(), item.getCaption().getLocaleValue()));

        // An OK with no data source only raises the error; nothing is run.
        Host.click(dialog, "btnok");
        assertEquals(List.of("请先选择数据源。"), Host.notices(dialog, "error"));
        Host.setValue(dialog, "datasource", DATA_SOURCE);
        Host.click(dialog, "btnok");
        // Right after the OK, the bar stands at 40 percent; the tick finishes the job.
        assertEquals(40, dialog.ui("progressbarap").get("percent"));
        Host.tick(dialog);
        assertEquals(List.of("B", "EAS系统中计量单位编码重复。", true), List.of(dialog.getModel().getValue("checkresult"),
                dialog.getModel().getValue("checkdetail"), dialog.ui("dorepair").get("visible")));

        // The repair asks for confirmation first. After Yes and a tick, the status is "A" and the
        // repair button is hidden again.
        Host.click(dialog, "dorepair");
        Host.answer(dialog, MessageBoxResult.Yes);
        Host.tick(dialog);
        assertEquals(List.of("A", false), List.of(dialog.getModel().getValue("repairstatus"), dialog.ui("dorepair").get("visible")));
    }

    /** The test dialog opens only for a saved check item: a new one, once saved, opens it. */
    @Test
    void refusesToTestAnUnsavedCheckItem() {
        // Opened with no primary key, this is a new, unsaved item.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("dmw_checkitem_eas");
        FormView form = Host.open(p);
        Host.itemClick(form, "checkitem", "checkitem");
        assertEquals(List.of("页面数据还未保存，请先点击保存，再执行检查项验证。"), Host.notices(form, "error"));
        assertEquals(null, Host.child(form));

        // After the save, the notices still hold only the earlier message, and the child view is
        // the test dialog.
        Host.setValue(form, "number", "CHK09");
        Host.itemClick(form, "save", "save");
        Host.itemClick(form, "checkitem", "checkitem");
        assertEquals(List.of("页面数据还未保存，请先点击保存，再执行检查项验证。"), Host.notices(form, "error"));
        assertEquals("dmw_check_test_dlg", Host.child(form).getEntityId());
    }

    /** A check sent to the background: its ball opens the app's home page, the check item and the dialog again. */
    @Test
    void reopensACheckFromTheBackground() {
        ListView list = Host.openList("dmw_checkitem_eas");
        Host.hyperlink(list, "number", EasGuideData.CHECK_ITEM);
        FormView form = Host.child(list);
        Host.itemClick(form, "checkitem", "checkitem");
        FormView dialog = Host.child(form);
        Host.setValue(dialog, "datasource", DATA_SOURCE);
        // Keeping jobs busy holds the check in the queue, so it can be sent to the background
        // before it runs.
        Jobs.busy(true);
        Host.click(dialog, "btnok");
        Host.click(dialog, "tobackground");
        Host.answer(dialog, MessageBoxResult.Yes);
        Host.close(form);
        Jobs.busy(false);
        Jobs.runQueued();

        // Clicking the task's ball closes the dialog. It opens the home page, the check item and
        // the dialog again under the list, after the form first opened from it.
        TaskClientProxy.click((String) dialog.getModel().getValue("taskid"), list);
        assertEquals(true, dialog.isClosed());
        assertEquals(List.of("dmw_checkitem_eas", "dmw_home", "dmw_checkitem_eas", "dmw_check_test_dlg"),
                list.children().stream().map(FormView::getEntityId).toList());
    }
}
