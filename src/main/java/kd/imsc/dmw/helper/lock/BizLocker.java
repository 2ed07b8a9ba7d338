/*
 * Keeps a collection of lock key strings and hands them to MutexLockUtils to lock and later
 * release. Because it is AutoCloseable, closing it releases every recorded key, so a
 * try-with-resources block bounds the locked section. The factories that take keys or an id lock
 * at once, while the no-argument factory starts empty for later doLock calls.
 */
package kd.imsc.dmw.helper.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 业务锁
 */
public class BizLocker implements AutoCloseable{

    private Collection<String> needLockIds = new ArrayList<>(16);

    public BizLocker(Collection<String> needLockIds) {
        // The given collection replaces the default list and is kept as it is, so later doLock
        // calls add to the caller's own collection.
        this.needLockIds = needLockIds;
    }

    public BizLocker() {
    }
    public static BizLocker create(){
        return new BizLocker();
    }
    public static BizLocker create(Collection<String> needLockIds){
        BizLocker locker = new BizLocker(needLockIds);
        locker.doLock();
        return locker;
    }
    /**
     * 单据锁定
     */
    public static BizLocker create(Long key) {
        String lockKey = getLockKey(key);
        BizLocker locker = new BizLocker(new ArrayList<>(Collections.singletonList(lockKey)));
        locker.doLock();
        return locker;
    }

    private void doLock(){
        MutexLockUtils.doLock(needLockIds);
    }
    public void doLocks(Collection<String> needLockIds){
        MutexLockUtils.doLock(needLockIds);
        this.needLockIds.addAll(needLockIds);
    }
    public BizLocker doLock(Long checkItemId){
        String key = getLockKey(checkItemId);
        MutexLockUtils.doLock(Collections.singleton(key));
        // If MutexLockUtils.doLock throws, this line is never reached, so the key is not recorded
        // for release by close.
        needLockIds.add(key);
        return this;
    }
    public BizLocker doLock(List<Long> checkItemId){
        List<String> list = new ArrayList<>(16);
        checkItemId.forEach(id -> list.add(getLockKey(id)));
        MutexLockUtils.doLock(list);
        needLockIds.addAll(list);
        return this;
    }

    /**
     * 获取锁id
     */
    private static String getLockKey(Long checkItemId) {
        // For example, id 42 gives "dmw_checkitem_eas&&42&&isNotReEntry", the same key that the
        // static doRelease rebuilds.
        return new StringBuilder().append("dmw_checkitem_eas&&").append(checkItemId).append("&&").append("isNotReEntry").toString();
    }


    @Override
    public void close(){
        doRelease();
    }
    public void doRelease(){
        MutexLockUtils.releaseLock(needLockIds);
    }
    /**
     * Releases one check item's key without needing the instance that locked it.
     */
    public static void doRelease(Long checkItem){
        String lockKey = getLockKey(checkItem);
        MutexLockUtils.releaseLock(Collections.singleton(lockKey));
    }
}
