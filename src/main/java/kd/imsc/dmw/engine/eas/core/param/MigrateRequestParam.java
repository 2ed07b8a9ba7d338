/*
 * Request for migrating entries, holding the entry ids, the inherited data link id and a map of
 * status values keyed by id. The constructor sets all three at once and stores each reference as
 * given.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MigrateRequestParam extends AbstractRequestParam {


    private List<Long> migrateEntryIds;
    /***
     * 如果当前已有迁移单子，则要传入页面的数据的改变的状态值
     */
    private Map<Long, Object> migOldStatus;

    public MigrateRequestParam(List<Long> migrateEntryIds, Long migrateDataLink, Map<Long, Object> migOldStatus) {
        this.migrateEntryIds = migrateEntryIds;
        setMigrateDataLink(migrateDataLink);
        this.migOldStatus = migOldStatus;
    }

    public List<Long> getMigrateEntryIds() {
        return migrateEntryIds;
    }

    /**
     * Builds a new HashSet on every call, which drops duplicate ids; a null id list throws
     * NullPointerException here.
     */
    public HashSet<Long> getMigrateEntryIdSet() {
        return new HashSet<>((migrateEntryIds));
    }

    public Map<Long, Object> getMigOldStatus() {
        return migOldStatus;
    }

    public void setMigOldStatus(Map<Long, Object> migOldStatus) {
        this.migOldStatus = migOldStatus;
    }
}
