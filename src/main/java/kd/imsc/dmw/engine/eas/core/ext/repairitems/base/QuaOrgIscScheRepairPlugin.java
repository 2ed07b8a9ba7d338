/*
 * Binds the long-number filter repair to one fixed integration scheme record id.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class QuaOrgIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 706251215498934272L;
    }
}
