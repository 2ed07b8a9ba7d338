/*
 * Supplies the root-criterion repair with the scheme id that AdminOrgIscScheRepairPlugin also
 * uses.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class AdminOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 665856009486683136L;
    }
}
