/*
 * Binds the long-number filter repair to its own fixed scheme record id.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class BankOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 1747739770123208704L;
    }
}
