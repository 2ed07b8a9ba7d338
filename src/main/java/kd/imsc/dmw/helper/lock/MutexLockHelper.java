/*
 * Wraps the platform DataMutex service to acquire and release mutex locks on bills, either in
 * batches of bill ids or one key at a time. Each call opens a DataMutex and a new transaction
 * through TX.requiresNew, so the lock work does not join the caller's transaction, and closes both
 * before returning. The batch acquire records which ids were locked and which were not, then
 * throws if any failed. The batch release only logs failures. The single-key methods report
 * success as a boolean and turn any exception into false.
 */
package kd.imsc.dmw.helper.lock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 互斥锁帮助类
 */
public class MutexLockHelper {

    private static final Log logger = LogFactory.getLog(MutexLockHelper.class);

    /**
     * 申请互斥锁参数：互斥数据对象id
     */
    private static final String DATA_OBJ_ID = "dataObjId";
    /**
     * 申请互斥锁参数：互斥组id
     */
    private static final String GROUP_ID = "groupId";
    /**
     * 申请互斥锁参数：数据对象标识(实体编码)
     */
    private static final String ENTITY_KEY = "entityKey";
    /**
     * 申请互斥锁参数：操作编号
     */
    private static final String OPERATION_KEY = "operationKey";
    /**
     * 申请互斥锁参数：是否严格模式
     */
    private static final String IS_STRICT = "isStrict";

    /**
     * 互斥锁-互斥组id
     */
    public final static String GROUP_ID_DEFAULT = "check";


    /**
     * 申请互斥锁
     *
     * @param entityKey    实体编码
     * @param billIds      单据id集合
     * @param operationKey 操作标识
     * @param isStrict     是否严格
     * @param failIdSet    申请锁失败的单据集合
     * @param successIds   申请锁成功的单据map
     * @param errorInfo    报错信息(验证点)
     */
    public static void requireMutex(String entityKey, Set<Long> billIds, String operationKey, boolean isStrict, Set<Long> failIdSet, Map<String, Set<Long>> successIds, String errorInfo) {
        // Builds one request map per bill id, carrying the id as a string together with the fixed
        // "check" group, the entity key, the operation key and the strict flag.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, billId.toString());
            requireParam.put(GROUP_ID, MutexLockHelper.GROUP_ID_DEFAULT);
            requireParam.put(ENTITY_KEY, entityKey);
            requireParam.put(OPERATION_KEY, operationKey);
            requireParam.put(IS_STRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create(); TXHandle ignored = TX.requiresNew()) {
            boolean isLockError = false;
            // The loop parses each result key with Long.parseLong, so it relies on the keys being
            // the bill id strings sent above.
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean required = mutexItem.getValue();
                if (!required) {
                    //记录加锁失败的单据
                    failIdSet.add(Long.parseLong(objId));
                    logger.info("加锁失败: key:" + objId);
                    isLockError = true;
                    continue;
                }
                // successIds must already hold a set under entityKey; otherwise Map.get returns
                // null and this add throws NullPointerException.
                successIds.get(entityKey).add(Long.parseLong(objId));
            }
            // The exception is thrown only after every result has been processed, so ids that were
            // locked are already in successIds and the caller can release them even though the
            // batch failed.
            if (isLockError) {
                throw new KDBizException(errorInfo);
            }
        } catch (IOException exception) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", StringUtil.strConnect(ResManager.loadKDString("申请互斥锁出错;err:", "MutexLockHelper_0", "imsc-dmw-platform", new Object[0]), exception.getMessage()));
            throw new KDException(exception, ec, new Object[0]);
        }

    }

    /**
     * 批量释放互斥锁
     *
     * @param entityNumber  实体
     * @param lockIDs       释放锁数据id
     * @param operationKey 操作编号
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs, String operationKey) {
        // An empty id set returns before any DataMutex or transaction is opened.
        if (lockIDs.isEmpty()) {
            return;
        }
        // The release entries carry the same keys as the acquire entries except the strict flag,
        // which release does not send.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
        for (Long lockID : lockIDs) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, lockID.toString());
            requireParam.put(GROUP_ID, GROUP_ID_DEFAULT);
            requireParam.put(ENTITY_KEY, entityNumber);
            requireParam.put(OPERATION_KEY, operationKey);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create(); TXHandle ignored = TX.requiresNew()) {
            Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
            for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                boolean releaseRet = releaseItem.getValue();
                String objId = releaseItem.getKey();
                // A failed release is only logged, so the method returns normally even when some
                // releases fail.
                if (!releaseRet) {
                    logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                }
            }
        } catch (IOException exception) {
            throw new KDException(exception, new ErrorCode("MUTEX_RELEASE_ERROR", StringUtil.strConnect(ResManager.loadKDString("释放数据对象互斥锁出错.", "MutexLockHelper_1", "imsc-dmw-platform", new Object[0]), exception.getMessage())), new Object[0]);
        }
    }

    /**
     * 申请互斥锁
     *
     * @param entityName   实体名称 封装互斥数据信息
     * @param key          主键
     * @param operationKey 操作编码
     * @return 是否申请成功
     */
    public static boolean requireMutex(String entityName, String key, String operationKey) {
        boolean require;
        DataMutex dataMutex = null;
        // The DataMutex is created inside the try so that a failure to create it is also caught.
        // It is closed in finally rather than as a resource, so a close failure is only logged and
        // does not change the result. The lock type passed to require joins
        // RuntimeMetaType.NetCtrlOperate and the entity name with a dot.
        try (TXHandle ignored = TX.requiresNew()) {
            //获取DataMutex
            dataMutex = DataMutex.create();
            //lock
            require = dataMutex.require(key, RuntimeMetaType.NetCtrlOperate + "." + entityName, entityName, operationKey);
        } catch (Exception e) {
            logger.info("require mutex lock error :" + e);
            // Any exception, including a failure to open the transaction, yields false, and
            // finally still closes the DataMutex if it was created.
            return false;
        } finally {
            if(dataMutex != null) {
                try {
                    //关闭DataMutex
                    dataMutex.close();
                } catch (IOException e) {
                    logger.info("mutex lock close error :" + e);
                }
            }
        }
        return require;
    }

    /**
     * 释放互斥锁
     *
     * @param entityName   实体名称 封装互斥数据信息
     * @param key          主键
     * @param operationKey 操作编码
     * @return 是否释放成功
     */
    public static boolean releaseMutex(String entityName, String key, String operationKey) {
        boolean release;
        DataMutex dataMutex = null;
        try (TXHandle ignored = TX.requiresNew()) {
            //获取DataMutex
            dataMutex = DataMutex.create();
            //release
            release = dataMutex.release(key, entityName, operationKey);
        } catch (Exception e) {
            logger.info("require mutex release error :" + e);
            // As in requireMutex, exceptions are logged and reported as false rather than thrown.
            return false;
        } finally {
            if(dataMutex != null) {
                try {
                    //关闭DataMutex
                    dataMutex.close();
                } catch (IOException e) {
                    logger.info("mutex release lock close error :" + e);
                }
            }
        }
        return release;
    }
}
