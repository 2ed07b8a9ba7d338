/*
 * Runs the validate schedule task for one admin org check item and reads its result from the task
 * custom data. The EAS root admin org and the platform bos_adminorg share number HQ but carry
 * different names. The check therefore returns status B with a name mismatch and lists the
 * platform org id as not passing.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.TaskInfo;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.helper.ScheduleHelper;
import standin.Platform;

class CheckItemValidateTaskTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void testRunOfOneCheckItemReturnsItsResultInTheTaskData() {
        TestData.eas("VALIDATE",
            "create table T_ORG_Admin (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
            "insert into T_ORG_Admin values ('00000000-0000-0000-0000-000000000000CCE7AED4', 'HQ', '集团总部')");
        save("isc_database_link", 3_000_000_001L, "number", "VALIDATE");
        save("bos_adminorg", 3_000_100_000L, "number", "HQ", "name", "总部");
        save("dmw_checkitem_eas", 3_000_000_101L, "number", "CHK-01", "enable", true, "callmethod", "A",
            "plugin", "kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgCheckPlugin");
        Map<String, Object> taskData = new HashMap<>();
        // taskTypeObj is returned unchanged in the custom data, and the test checks it there.
        taskData.put("taskTypeObj", "checkbar");
        Map<String, Object> params = new HashMap<>();
        params.put("checkitemids", Collections.singletonList(3_000_000_101L));
        params.put("dblinkid", 3_000_000_001L);
        params.put("batch", "b1");
        params.put("taskData", taskData);

        TaskInfo task = TestData.runTask(CheckItemValidateTask.class, params);

        assertEquals("COMPLETED", task.getStatus());
        Map<String, Object> data = ScheduleHelper.getTaskCustomData(task);
        assertEquals("checkbar", data.get("taskTypeObj"));
        // The result comes back as a JSON string under checkResultResponse and is parsed into a
        // CheckItemLog.
        CheckItemLog log = JSON.parseObject((String) data.get("checkResultResponse"), CheckItemLog.class);
        assertEquals("B", log.getStatus());
        assertTrue(log.getValidateInfo().endsWith("根组织(总部)与EAS根组织(集团总部)名称不一致"));
        assertEquals("bos_adminorg", log.getXhEntityName());
        assertEquals(Collections.singletonList(3_000_100_000L), log.getXhNoPassIds());
    }
}
