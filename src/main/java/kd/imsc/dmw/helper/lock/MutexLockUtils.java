/*
 * Takes and releases network mutex locks on bills named by keys of the form billType&&id&&flag,
 * where the flag is isReEntry or isNotReEntry. doLock parses the keys into per-bill-type id groups
 * and locks each group through MutexLockHelper. On any failure it releases the ids collected as
 * locked and throws a KDBizException naming each failing bill and the user holding its lock, read
 * from the lock info under the check group. releaseLock parses keys the same way and
 * batch-releases every id of each bill type under the same operation name.
 */
package kd.imsc.dmw.helper.lock;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class MutexLockUtils {
    private static final Log logger = LogFactory.getLog(MutexLockUtils.class);
    /**
     * Passed as the operation name both when locks are required and when they are released.
     */
    private static final String OP = "migrateCheckOp";
    private static final int COUNT = 0;

    /**
     * 加互斥锁
     *
     * @param needLockIds 需要加锁的单据
     */
    public static void doLock(Collection<String> needLockIds) {
        // getLock fills this map: "billType" holds the bill type being processed when a failure
        // occurred, and "ids" holds the ids that could not be locked.
        Map<String, Object> fails = new HashMap<>(8);
        logger.info("加锁" + JSONObject.toJSONString(needLockIds));
        // Empty input returns before any lock is attempted.
        if (CollectionUtils.isEmpty(needLockIds)) {
            return;
        }
        Boolean isGetLock = getLock(needLockIds, fails);
        // When getLock fails, it has already released every lock taken in this call, so only the
        // error message is left to build.
        if (!isGetLock) {
            StringBuilder builder = buildErrorMessage(fails);
            logger.error("加锁失败");
            throw new KDBizException(builder.toString());
        }
    }

    /**
     * Builds one segment per failed id whose lock info is still readable, as billNo:userName
     * followed by the localized busy notice, with no separator between segments. Ids whose lock
     * info is null or empty are left out, so the message can be empty. User names and bill numbers
     * are fetched with one query each before the loop, and the lock info is read again here for
     * each id.
     */
    private static StringBuilder buildErrorMessage(Map<String, Object> fails) {
        String billType = (String) fails.get("billType");
        Set<Long> ids = (Set<Long>) fails.get("ids");
        StringBuilder builder = new StringBuilder();
        Map<Long, String> userMaps = getUsers(billType, ids);
        Map<Long, String> billNos = getBillNoMap(billType, ids);
        for (Long id : ids) {
            Map<String, String> lockMap = getLockInfo(billType, id);
            if (lockMap == null || lockMap.isEmpty()) {
                continue;
            }
            Long userId = Long.parseLong(lockMap.get("userid"));
            String name = userMaps.get(userId);
            // An id with no record of the bill type (a repair entry id) is named by the id itself.
            StringBuilder message = new StringBuilder(billNos.getOrDefault(id, String.valueOf(id)));
            String endMsg = ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系管理员。", "UserguideEASEditPlugin_27", "imsc-dmw-platform");
            message.append(':').append(name).append(endMsg);
            builder.append(message);
        }
        return builder;
    }

    /**
     * Collects the lock holder's user id for each failed id that has lock info and resolves them
     * all with a single bos_user query, returning a map from user id to name.
     */
    private static Map<Long, String> getUsers(String billType, Set<Long> ids) {
        List<Long> userList = new ArrayList<>(16);
        for (Long id : ids) {
            Map<String, String> lockMap = getLockInfo(billType, id);
            if (lockMap == null || lockMap.isEmpty()) {
                continue;
            }
            String userId = lockMap.get("userid");
            userList.add(Long.valueOf(userId));
        }
        Map<Long, String> userMaps = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userList)});
        for (DynamicObject ob : query) {
            userMaps.put((Long) ob.get("id"), (String) ob.get("name"));
        }
        return userMaps;
    }

    /**
     * Reads the lock info of one id under the "check" group and closes the mutex; a failed close is
     * logged and the info read is kept.
     */
    private static Map<String, String> getLockInfo(String billType, Long id) {
        Map<String, String> lockMap = null;
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            lockMap = dataMutex.getLockInfo(String.valueOf(id), "check", billType);
        } catch (IOException e) {
            logger.error("关闭互斥锁失败", e);
        }
        return lockMap;
    }

    /**
     * Reads the number field of the given bill type for all ids in one query; ids with no such
     * record are absent from the map.
     */
    private static Map<Long, String> getBillNoMap(String billType, Set<Long> ids) {
        Map<Long, String> billNos = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(billType, "id,number", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject ob : query) {
            billNos.put((Long) ob.get("id"), (String) ob.get("number"));
        }
        return billNos;
    }

    /**
     * 获取锁
     *
     * @param needLockIds 需要加锁的单据
     * @param failMap     加锁失败的单据
     * @return 是否加锁成功
     */
    private static Boolean getLock(Collection<String> needLockIds, Map<String, Object> failMap) {
        // Per bill type, the ids recorded as locked during this call; the catch block releases
        // exactly these sets.
        Map<String, Set<Long>> successIds = new HashMap<>(16);
        Map<String, Map<String, Set<Long>>> params = buildLockParam(needLockIds);
        // Ids that failed to lock, across all bill types; it is put into failMap only when an
        // exception ends locking.
        Set<Long> failIdSet = new HashSet<>(8);
        try {
            for (Map.Entry<String, Map<String, Set<Long>>> param : params.entrySet()) {
                // Written before each type is locked so that, after an exception, billType names
                // the type that was in progress.
                failMap.put("billType", param.getKey());
                // Every parsed type gets a set here, even one with no flagged ids, so its entry
                // may stay empty.
                successIds.putIfAbsent(param.getKey(), new HashSet<>(16));
                Map<String, Set<Long>> value = param.getValue();
                Set<Long> ids = value.get("isReEntry");
                Set<Long> idsTwo = value.get("isNotReEntry");
                if (ids != null && !ids.isEmpty()) {
                    logger.info("加可重入锁:" + JSONObject.toJSONString(ids));
                    String mutexLockFail = ResManager.loadKDString("网络互斥锁加锁失败。", "MutexLockUtils_0", "imsc-dmw-platform");
                    MutexLockHelper.requireMutex(param.getKey(), ids, OP, false, failIdSet, successIds, mutexLockFail);
                }
                if (idsTwo != null && !idsTwo.isEmpty()){
                    if (ids != null){
                        // An id flagged both ways is locked only once, in the reentrant group.
                        // With keys bd_material&&7&&isReEntry and bd_material&&7&&isNotReEntry, id
                        // 7 is removed from this set, which is also the set held in params.
                        idsTwo.removeAll(ids);
                    }
                    logger.info("加不可重入锁:" + JSONObject.toJSONString(idsTwo));
                    String mutexLockFail = ResManager.loadKDString("网络互斥锁加锁失败。", "MutexLockUtils_0", "imsc-dmw-platform");
                    MutexLockHelper.requireMutex(param.getKey(), idsTwo, OP, true, failIdSet, successIds, mutexLockFail);
                }
            }
            logger.info("加锁成功" + JSONObject.toJSONString(successIds));
            // Reached only when every group of every bill type was handled without an exception.
            return Boolean.TRUE;
        } catch (Exception e) {
            failMap.put("ids", failIdSet);
            logger.error("网络互斥锁加锁失败", e);
            for (Map.Entry<String, Set<Long>> param : successIds.entrySet()) {
                Set<Long> value = param.getValue();
                MutexLockHelper.batchRelease(param.getKey(), value, OP);
            }
            return Boolean.FALSE;
        }
    }

    /**
     * Groups ids by bill type, then by flag. For example, a&&1&&isReEntry, a&&2&&isNotReEntry and
     * b&&3&&isReEntry give {a={isReEntry=[1], isNotReEntry=[2]}, b={isReEntry=[3]}}.
     */
    private static Map<String, Map<String, Set<Long>>> buildLockParam(Collection<String> needLockIds) {
        Map<String, Map<String, Set<Long>>> params = new HashMap<>(16);
        for (String lockKey : needLockIds) {
            // Each key needs an id after the first &&. A key without && throws
            // ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
            String[] split = lockKey.split("&&");
            String billType = split[0];
            Long id = Long.valueOf(split[1]);
            params.putIfAbsent(billType, new HashMap<>(16));
            // A key with no third part, or with any other flag, still creates its bill type entry
            // but adds its id to neither group, so that id is neither locked nor released.
            if (split.length > 2 && "isReEntry".equals(split[2])) {
                params.get(billType).putIfAbsent("isReEntry", new HashSet<>(16));
                params.get(billType).get("isReEntry").add(id);
            } else if (split.length > 2 && "isNotReEntry".equals(split[2])) {
                params.get(billType).putIfAbsent("isNotReEntry", new HashSet<>(16));
                params.get(billType).get("isNotReEntry").add(id);
            }
        }
        return params;
    }

    /**
     * Releases the ids of both groups of each bill type together, so an id given under both flags
     * is released once. Nothing is caught here, so an exception from batchRelease stops the
     * remaining types and skips the success log.
     */
    public static void releaseLock(Collection<String> releaseLockIds) {
        Map<String, Map<String, Set<Long>>> params = buildLockParam(releaseLockIds);
        for (Map.Entry<String, Map<String, Set<Long>>> param : params.entrySet()) {
            Set<Long> all = new HashSet<>(16);
            Map<String, Set<Long>> value = param.getValue();
            Set<Long> ids = value.get("isReEntry");
            Set<Long> idsTwo = value.get("isNotReEntry");
            all.addAll(ids == null ? new HashSet<>(1) : ids);
            all.addAll(idsTwo == null ? new HashSet<>(1) : idsTwo);
            if (all != null && !all.isEmpty()) {
                MutexLockHelper.batchRelease(param.getKey(), all, OP);
            }
        }
        logger.info("释放锁成功");
    }
}
