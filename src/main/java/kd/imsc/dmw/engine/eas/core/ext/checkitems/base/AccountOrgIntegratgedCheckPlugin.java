/*
 * Gives the parent integrated check a fixed integration scheme id and a localized message about
 * that scheme's data being empty.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
*
* 核算组织一致性校验
* */
public class AccountOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {
    @Override
    protected Long getIscSchemeId() {
        return 925412581517178880L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("财务组织（核算组织）对应的数据集成方案为空，请先预置数据",
                "AccountOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
    }
}
