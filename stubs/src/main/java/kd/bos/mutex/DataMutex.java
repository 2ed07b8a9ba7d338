// Stand-in for the platform's network lock service, written for this project's callers; not the platform itself.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Locks;

/**
 * Locks are held per entity, group and record by the current user until released; a lock held by another
 * user is refused. Batch requests are maps with dataObjId, groupId, entityKey, operationKey and isStrict.
 */
public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        return Locks.require(entityKey, dataObjId, groupId, operationKey, false);
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return Locks.release(entityKey, dataObjId, null);
    }

    /** Result by dataObjId; the locks that were granted stay held when others are refused. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>(requests.size() * 2);
        for (Map<String, Object> r : requests) {
            String id = String.valueOf(r.get("dataObjId"));
            result.put(id, Locks.require(String.valueOf(r.get("entityKey")), id, String.valueOf(r.get("groupId")),
                    String.valueOf(r.get("operationKey")), Boolean.TRUE.equals(r.get("isStrict"))));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>(requests.size() * 2);
        for (Map<String, Object> r : requests) {
            String id = String.valueOf(r.get("dataObjId"));
            result.put(id, Locks.release(String.valueOf(r.get("entityKey")), id, String.valueOf(r.get("groupId"))));
        }
        return result;
    }

    /** userid, entitykey, dataobjid, groupid, operationkey and locktime of the holder; empty when free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return Locks.info(entityKey, dataObjId, groupId);
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
