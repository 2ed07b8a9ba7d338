// Stand-in internal: the network-lock table behind DataMutex, one holder per entity, group and record; not the platform itself.
package standin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock held by another user is refused; the holder gets it again only when the request is not strict.
 */
public final class Locks {

    private static final Map<String, Map<String, String>> HELD = new ConcurrentHashMap<>();

    private Locks() {
    }

    public static synchronized boolean require(String entity, String dataObjId, String group, String operation, boolean strict) {
        String user = String.valueOf(Session.current().getCurrUserId());
        Map<String, String> info = HELD.get(key(entity, group, dataObjId));
        if (info != null) {
            return !strict && user.equals(info.get("userid"));
        }
        info = new HashMap<>(8);
        info.put("userid", user);
        info.put("GLOBALSESSION", Session.current().getGlobalSessionId());
        info.put("entitykey", entity);
        info.put("dataobjid", dataObjId);
        info.put("groupid", group);
        info.put("operationkey", operation);
        info.put("locktime", String.valueOf(System.currentTimeMillis()));
        HELD.put(key(entity, group, dataObjId), info);
        return true;
    }

    /** Releases the current user's lock; a null group releases the record in every group. */
    public static synchronized boolean release(String entity, String dataObjId, String group) {
        String user = String.valueOf(Session.current().getCurrUserId());
        boolean released = false;
        for (Iterator<Map<String, String>> it = HELD.values().iterator(); it.hasNext();) {
            Map<String, String> info = it.next();
            if (entity.equals(info.get("entitykey")) && dataObjId.equals(info.get("dataobjid"))
                    && (group == null || group.equals(info.get("groupid"))) && user.equals(info.get("userid"))) {
                it.remove();
                released = true;
            }
        }
        return released;
    }

    /** A copy of the lock info (userid, entitykey, dataobjid, groupid, operationkey, locktime), empty when free. */
    public static Map<String, String> info(String entity, String dataObjId, String group) {
        Map<String, String> info = HELD.get(key(entity, group, dataObjId));
        return info == null ? new HashMap<>(1) : new HashMap<>(info);
    }

    /** Frees the record's lock whoever holds it (a user clearing the lock of a page of theirs that is gone). */
    public static synchronized void clear(String entity, String dataObjId, String group) {
        HELD.remove(key(entity, group, dataObjId));
    }

    static void clear() {
        HELD.clear();
    }

    private static String key(String entity, String group, String dataObjId) {
        return entity + "|" + group + "|" + dataObjId;
    }
}
