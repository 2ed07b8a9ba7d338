/*
 * Supplies the root-criterion repair with the scheme id that BosOrgIscScheRepairPlugin also uses.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class FinancialOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 665859879604538368L;
    }
}
