/*
 * Supplies the filter repair with the scheme id that FinancialOrgIntegratgedRepairPlugin also
 * uses.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class BosOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 665859879604538368L;
    }
}
