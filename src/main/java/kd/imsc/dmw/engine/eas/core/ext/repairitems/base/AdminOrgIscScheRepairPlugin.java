/*
 * Supplies the filter repair with the scheme id that AdminOrgIntegratgedRepairPlugin also uses.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class AdminOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 665856009486683136L;
    }
}
