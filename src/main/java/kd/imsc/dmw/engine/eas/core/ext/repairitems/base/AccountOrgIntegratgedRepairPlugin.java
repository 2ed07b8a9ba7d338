/*
 * Points the root-criterion repair at scheme 925412581517178880, also used by
 * FinanceIscScheRepairPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class AccountOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 925412581517178880L;
    }
}
