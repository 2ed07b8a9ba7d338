/*
 * Configures a duplicate check for settlement types. It pairs the 星瀚 form bd_settlementtype with
 * the EAS table T_BD_SettlementType, uses a query reading FID, number and name, and passes
 * localized code and name labels to AbstractDupCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 结算方式档案重复性校验
 */
public class SettlementDuplCheckPlugin extends AbstractDupCheckPlugin {
    public SettlementDuplCheckPlugin() {
        super("bd_settlementtype",
                "T_BD_SettlementType",
                "SELECT FID,FNUMBER,FNAME_L2 FROM T_BD_SettlementType as a",
                ResManager.loadKDString("结算方式编码", "AbstractComplianceCheckPlugin_18", "imsc-dmw-platform"),
                ResManager.loadKDString("结算方式名称", "AbstractComplianceCheckPlugin_9", "imsc-dmw-platform"),
                true, true, true, true);
    }

}
