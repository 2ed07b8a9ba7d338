/*
 * Request for running check items: a list of check item ids plus the inherited data link id, both
 * set together by the constructor. The list is kept as given, so later changes to the caller's
 * list show here.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

public class CheckItemRequestParam extends AbstractRequestParam {


    private List<Long> migrateCheckItem;


    public CheckItemRequestParam(List<Long> migrateCheckItem, Long migrateDataLink) {
        this.migrateCheckItem = migrateCheckItem;
        setMigrateDataLink(migrateDataLink);
    }


    public void setMigrateCheckItem(List<Long> migrateCheckItem) {
        this.migrateCheckItem = migrateCheckItem;
    }

    public List<Long> getMigrateCheckItem() {
        return migrateCheckItem;
    }
}
