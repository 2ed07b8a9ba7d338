/*
 * Checks that a record lock taken by one user blocks a second user until it is closed.
 * Session.login switches the current user between calls. The refusal message is built from the
 * record number and the holder's name. After the holder closes the lock, the second user can take
 * and release it.
 */
package kd.imsc.dmw.helper.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Platform;
import standin.Session;

class BizLockerTest {

    private static final long ZHANG = 5_000_000_001L;
    private static final long LI = 5_000_000_002L;

    @AfterEach
    void reset() {
        Platform.reset();
    }

    @Test
    void recordLockedByAnotherUserIsRefusedUntilReleased() {
        save("bos_user", ZHANG, "zhang", "张三");
        save("bos_user", LI, "li", "李四");
        long itemId = save("dmw_checkitem_eas", 5_000_000_101L, "CHK-001", "用户手机号检查");

        Session.login(ZHANG, 0L);
        BizLocker held = BizLocker.create(itemId);
        Session.login(LI, 0L);
        // LI's attempt on the same item throws. The message joins the item number CHK-001, the
        // holder name 张三 and the fixed text.
        KDBizException refused = assertThrows(KDBizException.class, () -> BizLocker.create(itemId));
        assertEquals("CHK-001:张三正在PC端编辑该记录，请稍后再试或联系管理员。", refused.getMessage());

        // The session goes back to ZHANG, who created the lock, before close is called.
        Session.login(ZHANG, 0L);
        held.close();
        Session.login(LI, 0L);
        // Creating and closing straight away shows the lock on the item is free again.
        BizLocker.create(itemId).close();
    }

    /**
     * Saves a row with the given id, number and name and returns the id. It is used for both the
     * users and the check item.
     */
    private static long save(String entity, long id, String number, String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return id;
    }
}
