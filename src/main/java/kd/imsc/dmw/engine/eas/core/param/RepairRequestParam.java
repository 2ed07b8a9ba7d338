/*
 * Request for running repairs: the list of repair ids, the inherited data link id, the status and
 * detail set on the page, and the check item log from the check step. The constructor fills all
 * five, and the getters return the stored references unchanged.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

public class RepairRequestParam extends AbstractRequestParam {


    private List<Long> migrateCheckRepair;
    /***
     * 页面所修改的状态
     */
    private String checkStatus;


    /**
     * Detail text that goes with checkStatus, stored as given, including null.
     */
    private String checkDetail;

    /**
     * The same log type that repair plugins read their param map from.
     */
    private CheckItemLog checkItemLog;

    public CheckItemLog getCheckItemLog() {
        return checkItemLog;
    }

    public void setCheckItemLog(CheckItemLog checkItemLog) {
        this.checkItemLog = checkItemLog;
    }

    public RepairRequestParam(List<Long> migrateCheckRepair, Long migrateDataLink, String checkStatus, String checkDetail, CheckItemLog checkItemLog) {
        this.migrateCheckRepair = migrateCheckRepair;
        setMigrateDataLink(migrateDataLink);
        this.checkStatus = checkStatus;
        this.checkDetail = checkDetail;
        this.checkItemLog = checkItemLog;
    }


    /**
     * Writes the same migrateCheckRepair list as setMigrateCheckRepair, so whichever of the two is
     * called last wins.
     */
    public void setMigrateCheckItem(List<Long> migrateCheckItem) {
        this.migrateCheckRepair = migrateCheckItem;
    }

    public void setMigrateCheckRepair(List<Long> migrateCheckRepair) {
        this.migrateCheckRepair = migrateCheckRepair;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckDetail() {
        return checkDetail;
    }

    public void setCheckDetail(String checkDetail) {
        this.checkDetail = checkDetail;
    }

    public List<Long> getMigrateCheckRepair() {
        return migrateCheckRepair;
    }
}
