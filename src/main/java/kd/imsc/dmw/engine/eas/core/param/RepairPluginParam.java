/*
 * Input for a repair plugin's doExecute: the dblink id, the project id, the repair ids and the
 * check item log from the check step. Plugins such as the main account book repair read their data
 * from the log's param map, so the log must be set before the plugin runs.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

public class RepairPluginParam {
    /***
     * 迁移dblink账套
     */
    private Long dbLinkId;

    private Long projectId;


    private List<Long> repairId;

    /**
     * A null log makes the main account book repair fail with NullPointerException when it reads
     * the param map.
     */
    private CheckItemLog checkItemLog;

    public CheckItemLog getCheckItemLog() {
        return checkItemLog;
    }

    public void setCheckItemLog(CheckItemLog checkItemLog) {
        this.checkItemLog = checkItemLog;
    }

    public List<Long> getRepairId() {
        return repairId;
    }

    public void setRepairId(List<Long> repairId) {
        this.repairId = repairId;
    }



    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }
}
