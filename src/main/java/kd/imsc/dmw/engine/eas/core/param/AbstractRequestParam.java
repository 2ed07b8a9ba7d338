/*
 * Base for the request parameter types, holding the migration data link id that subclasses share
 * through this setter and getter.
 */
package kd.imsc.dmw.engine.eas.core.param;

public abstract class AbstractRequestParam {

    private Long migrateDataLink;

    public Long getMigrateDataLink() {
        return migrateDataLink;
    }

    public void setMigrateDataLink(Long migrateDataLink) {
        this.migrateDataLink = migrateDataLink;
    }
}
