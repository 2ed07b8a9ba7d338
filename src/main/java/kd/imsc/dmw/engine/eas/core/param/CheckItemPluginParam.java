/*
 * Parameter object for check item plugins, carrying only the dblink id as a nullable Long.
 */
package kd.imsc.dmw.engine.eas.core.param;

public class CheckItemPluginParam {


    /***
     * 迁移dblink账套
     */
    private Long dbLinkId;

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }
}
