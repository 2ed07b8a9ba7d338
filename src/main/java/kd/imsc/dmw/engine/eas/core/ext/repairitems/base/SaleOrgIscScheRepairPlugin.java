/*
 * Supplies the base organisation scheme repair with this fixed integration scheme id.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class SaleOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 704051065670244352L;
    }
}
