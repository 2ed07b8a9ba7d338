/*
 * Binds the long-number filter repair to one fixed integration scheme record id.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class BaseUnitIscScheRepairPlugin extends AbstractOrgIscScheRepairPlugin {

    @Override
    protected Long getIscSchemeId() {
        return 654075253068218368L;
    }
}
