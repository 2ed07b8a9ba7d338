/*
 * Follows one import task through the scheduler while Jobs.busy holds queued jobs unrun. A first
 * run is stopped from its progress page. A second is sent to the background, reopened through its
 * scheduler task id, refused a second start from the task list, and terminated there.
 * Jobs.runQueued then lets the held jobs finish, so their terminated status and the task's stored
 * status can be checked. The status helper joins task status, first-entry status and fail reason
 * into one string for those checks.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import standin.Host;
import standin.Jobs;
import standin.Platform;
import standin.Session;

/**
 * An import the scheduler has not run yet: stopped from its progress page, sent to the background and reopened, not
 * executed twice, terminated from the list.
 */
class ImportServiceProgressFormPluginTest {

    @BeforeEach
    void data() {
        TaskFixture.create();
        Session.login(SchemeFixture.USER, 0L);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void stopsSendsToTheBackgroundAndTerminates() {
        FormView task = TaskFixture.task("期初.xlsx", TaskFixture.unitsAndSettlements());
        long id = (Long) task.getModel().getDataEntity().getPkValue();
        // While busy, the job is queued but does not run, so the progress page stays open long
        // enough for stop to be asked.
        Jobs.busy(true);
        FormView progress = TaskFixture.execute(task);
        Host.tick(progress);
        Host.click(progress, "btnstop");
        assertEquals("任务还没有执行完毕，您是否确认要终止执行？", Host.notices(progress, "confirm").get(0).trim());
        Host.answer(progress, MessageBoxResult.Yes);
        // serviceid holds the scheduler task id of the current run, read once the stop has been
        // confirmed.
        String stopped = TestData.load("dmw_imptask", id).getString("serviceid");
        Jobs.busy(false);
        Jobs.runQueued();
        assertEquals(List.of(true, "TERMINATED"), List.of(progress.isClosed(), ScheduleServiceHelper.queryTask(stopped).getStatus()));
        assertEquals("D:D:任务已被终止。", status(id));
        // No measure unit was stored, so a run stopped before it started wrote nothing to
        // bd_measureunits.
        assertEquals(0, BusinessDataServiceHelper.load("bd_measureunits", "id", null).length);

        Jobs.busy(true);
        progress = TaskFixture.execute(task);
        Host.tick(progress);
        // btnbg followed by Yes closes the progress page. A click on the scheduler task on the
        // task form then opens sch_taskprogress as its child.
        Host.click(progress, "btnbg");
        Host.answer(progress, MessageBoxResult.Yes);
        String background = TestData.load("dmw_imptask", id).getString("serviceid");
        TaskClientProxy.click(background, task);
        assertEquals(List.of(true, "sch_taskprogress"), List.of(progress.isClosed(), Host.child(task).getEntityId()));

        ListView list = Host.openList("dmw_imptask");
        Host.select(list, id);
        // The background run still counts as executing, so exectask from the list is refused with
        // an error.
        Host.itemClick(list, "exectask", "exectask");
        assertEquals(List.of("任务正在执行中，不能重复执行。"), Host.notices(list, "error"));
        // The task form is closed first. The click before termination then yields the message that
        // the starting page is closed, and the click after termination yields the message that the
        // result view can be opened.
        Host.close(task);
        TaskClientProxy.click(background, list);
        Host.itemClick(list, "terminate", "terminate");
        Jobs.busy(false);
        Jobs.runQueued();
        assertEquals("D:D:任务已被终止。", status(id));
        assertEquals("TERMINATED", ScheduleServiceHelper.queryTask(background).getStatus());
        TaskClientProxy.click(background, list);
        assertEquals(List.of("启动任务的页面已经关闭，不能再打开进度界面", "任务已经结束，可以在此处打开结果查看界面"), Host.notices(list, "message"));
    }

    /** Task status, then the first entry's status and reason. */
    private static String status(long id) {
        // Fields are joined with colons, so a terminated task reads as impstatus D, execstatus D
        // and then the termination reason.
        DynamicObject task = TestData.load("dmw_imptask", id);
        DynamicObject entry = task.getDynamicObjectCollection("entryentity").get(0);
        return task.getString("impstatus") + ":" + entry.getString("execstatus") + ":" + entry.getString("failreason");
    }
}
