/*
 * Gives AbstractOrgIntegratgedCheckPlugin a fixed integration scheme id for financial
 * organizations. It also supplies the localized message stating that this scheme is empty and that
 * data must be preset first.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 财务组织数据集成方案检查插件
 */
public class FinancialOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {
    @Override
    protected Long getIscSchemeId() {
        return 665859879604538368L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("财务组织对应的数据集成方案为空，请先预置数据", "FinancialOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform");
    }
}
