/*
 * Supplies the filter repair with the scheme id that AccountOrgIntegratgedRepairPlugin also uses.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class FinanceIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 925412581517178880L;
    }
}
