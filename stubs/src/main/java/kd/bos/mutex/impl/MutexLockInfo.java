// Stand-in for the platform's edit lock request, written for this project's callers; not the platform itself.
package kd.bos.mutex.impl;

/**
 * A strict request is refused even when the same user already holds the lock.
 */
public class MutexLockInfo {

    private final String dataObjId;
    private final Object billNo;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String groupId;

    public MutexLockInfo(String dataObjId, Object billNo, Object netCtrlInfo, String entityKey, String operationKey,
            boolean strict, String groupId) {
        this.dataObjId = dataObjId;
        this.billNo = billNo;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.groupId = groupId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public Object getBillNo() {
        return billNo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getGroupId() {
        return groupId;
    }
}
