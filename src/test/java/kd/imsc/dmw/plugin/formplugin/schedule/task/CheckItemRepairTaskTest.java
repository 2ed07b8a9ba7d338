/*
 * Runs the check item repair schedule task against an EAS link whose root org has number 01, while
 * a data copy scheme's longnumber filter holds 99. params() first runs the org scheme check plugin
 * on that link and passes its log, status and detail to the task together with the repair entry
 * id. The first test checks that the repair rewrites the filter to the EAS root number and writes
 * a repair log and task custom data. The second test holds a BizLocker on the repair entry as
 * another user, so the task fails and names the lock holder.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static kd.imsc.dmw.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BosOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.lock.BizLocker;
import standin.Platform;
import standin.Session;

class CheckItemRepairTaskTest {

    private static final long LINK = 3_000_000_001L;
    private static final long CHECK_ITEM = 3_000_000_102L;
    private static final long REPAIR = 3_000_000_301L;
    private static final long ROOT_ORG = 3_000_100_000L;
    private static final long SCHEME = 665_859_879_604_538_368L;

    @BeforeEach
    void data() {
        // The create uses if not exists and the delete follows it, so the shared REPAIR link
        // database holds exactly one root row in each test; its FISCOMPANYORGUNIT is '0'.
        TestData.eas("REPAIR",
            "create table if not exists T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISCOMPANYORGUNIT char(1))",
            "delete from T_ORG_BASEUNIT",
            "insert into T_ORG_BASEUNIT values ('00000000-0000-0000-0000-000000000000CCE7AED4', '01', '集团', '0')");
        save("isc_database_link", LINK, "number", "REPAIR");
        // fisaccounting starts false here, and the first test checks that the repair leaves it
        // that way.
        save("bos_org", ROOT_ORG, "number", "01", "name", "集团", "fisaccounting", false);
        DynamicObject scheme = TestData.create("isc_data_copy", SCHEME, "number", "ORG_FIN");
        // The fixed filter value 99 differs from the EAS root number 01; the check reports this
        // mismatch and the repair corrects it.
        scheme.getDynamicObjectCollection("filter_entries").addNew().set("filter_column", "longnumber");
        scheme.getDynamicObjectCollection("filter_entries").get(0).set("filter_value_fixed", "99");
        save(scheme);
        DynamicObject item = TestData.create("dmw_checkitem_eas", CHECK_ITEM, "number", "CHK-02", "enable", true);
        DynamicObject repair = item.getDynamicObjectCollection("entryentity").addNew();
        // The entry id is fixed so that repairIds in params() and the BizLocker in the lock test
        // both refer to this entry.
        repair.set("id", REPAIR);
        repair.set("repairmethod", "B");
        repair.set("checkrepairtype", "A");
        repair.set("repairillust", "改为EAS根组织编码");
        repair.set("repairplugin", "kd.imsc.dmw.engine.eas.core.ext.repairitems.base.BosOrgIscScheRepairPlugin");
        save(item);
    }

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void repairSetsTheSchemeFilterToTheEasRootAndLogsIt() {
        TaskInfo task = TestData.runTask(CheckItemRepairTask.class, params());

        assertEquals("COMPLETED", task.getStatus());
        DynamicObject scheme = TestData.load("isc_data_copy", SCHEME);
        assertEquals("01", scheme.getDynamicObjectCollection("filter_entries").get(0).getString("filter_value_fixed"));
        // the EAS root has no company role, so the platform root does not get one
        assertFalse(TestData.load("bos_org", ROOT_ORG).getBoolean("fisaccounting"));
        // queryOne with no filter takes the single repair log row the run wrote.
        DynamicObject log = QueryServiceHelper.queryOne("dmw_repair_log",
            "id, checkitem, repairstatus, successcount, checkstatus, repairplugin", null);
        assertEquals(CHECK_ITEM, log.getLong("checkitem"));
        // A repair status of A with one success sits beside a check status of B, which the task
        // records on the log.
        assertEquals("A", log.getString("repairstatus"));
        assertEquals(1L, log.getLong("successcount"));
        assertEquals("B", log.getString("checkstatus"));
        Map<String, Object> data = ScheduleHelper.getTaskCustomData(task);
        assertEquals("A", data.get("repairstatus"));
        // Read through Number so that the comparison holds whether the custom data stores an
        // Integer or a Long.
        assertEquals(log.getLong("id"), ((Number) data.get("repairlogid")).longValue());
        assertEquals(Collections.singletonList(CHECK_ITEM), data.get("checkitemids"));
    }

    @Test
    void repairOfAnEntryLockedByAnotherUserFailsWithTheHolder() {
        save("bos_user", 5_000_000_001L, "number", "zhang", "name", "张三");
        save("bos_user", 5_000_000_002L, "number", "li", "name", "李四");
        // The first user takes the lock on the repair entry, then the session switches, so the
        // task runs as a different user and meets the held lock.
        Session.login(5_000_000_001L, 0L);
        BizLocker held = BizLocker.create(REPAIR);
        Session.login(5_000_000_002L, 0L);

        TaskInfo task = TestData.runTask(CheckItemRepairTask.class, params());

        assertEquals("FAILED", task.getStatus());
        // The message is the locked entry id, a colon, then the holder's name as saved in
        // bos_user.
        assertEquals(REPAIR + ":张三正在PC端编辑该记录，请稍后再试或联系管理员。", ScheduleHelper.getTaskCustomData(task).get("errorMessage"));
        // Switches back to the holder before closing, so the lock is released under the user who
        // took it.
        Session.login(5_000_000_001L, 0L);
        held.close();
    }

    private static Map<String, Object> params() {
        CheckItemPluginParam checkParam = new CheckItemPluginParam();
        checkParam.setDbLinkId(LINK);
        // The check runs live against the link; its log is sent as JSON, and its status and
        // validate info fill checkresult and checkdetail.
        CheckItemLog checkLog = new BosOrgIscScheCheckPlugin().doExecute(checkParam);
        Map<String, Object> taskData = new HashMap<>();
        taskData.put("taskTypeObj", "repairbar");
        Map<String, Object> params = new HashMap<>();
        params.put("taskData", taskData);
        params.put("checkitemids", Collections.singletonList(CHECK_ITEM));
        params.put("dbLinkId", LINK);
        params.put("repairIds", Collections.singletonList(REPAIR));
        params.put("taskId", "x");
        params.put("checkItemLog", JSON.toJSONString(checkLog));
        params.put("checkresult", checkLog.getStatus());
        params.put("checkdetail", checkLog.getValidateInfo());
        params.put("projectId", 0L);
        return params;
    }
}
