// Stand-in for the platform's edit lock helper of forms, written for this project's callers; not the platform itself.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import standin.Locks;
import standin.Orm;

/**
 * Edit locks live in the stand-in's lock table (standin.Locks); every operation uses the group "default".
 */
public class MutexHelper {

    private static final String GROUP = "default";

    /** Takes the lock; when another holds it, errMsg tells who. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errMsg) {
        boolean granted = Locks.require(info.getEntityKey(), info.getDataObjId(), info.getGroupId(),
                info.getOperationKey(), info.isStrict());
        if (!granted) {
            Map<String, String> holder = Locks.info(info.getEntityKey(), info.getDataObjId(), info.getGroupId());
            DynamicObject user = Orm.loadById("bos_user", holder.get("userid"));
            String name = user == null ? holder.get("userid") : user.getString("name");
            errMsg.append(info.getBillNo()).append(':').append(name).append("正在PC端编辑该记录，请稍后再试或联系管理员。");
        }
        return granted;
    }

    public static String getMutexGroupId(String entityKey, String operationKey) {
        return GROUP;
    }

    public static void release(String entityKey, String operationKey, String pkId) {
        Locks.release(entityKey, pkId, GROUP);
    }

    /** Frees a lock left by another page of the same user. */
    public static void clearErrLockByWebSocket(String entityKey, String pkId, String operationKey) {
        Locks.clear(entityKey, pkId, GROUP);
    }
}
