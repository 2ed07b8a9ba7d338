/*
 * Gives AbstractOrgIntegratgedCheckPlugin a fixed integration scheme id for organization units. It
 * also supplies the localized message stating that this scheme is empty and data must be preset.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 组织单元数据集成方案检查插件
 */
public class UnitOrgIntegratgedCheckPlugin extends AbstractOrgIntegratgedCheckPlugin {
    @Override
    protected Long getIscSchemeId() {
        return 654075253068218368L;
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("组织单元对应的数据集成方案为空，请先预置数据", "UnitOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform");
    }
}
