/*
 * Supplies the base integrated organisation repair with this fixed integration scheme id.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

public class UnitOrgIntegratgedRepairPlugin extends AbstractOrgIntegratgedRepairPlugin {

    @Override
    protected Long getIscSchemeId() {

        return 654075253068218368L;
    }
}
