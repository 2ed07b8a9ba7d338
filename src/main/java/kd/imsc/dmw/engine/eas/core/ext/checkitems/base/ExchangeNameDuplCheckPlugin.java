/*
 * Configures a duplicate check for exchange-rate tables. It pairs the 星瀚 form bd_exratetable with
 * the EAS table T_BD_ExchangeTable, uses a query reading FID, number and name, and passes
 * localized labels for the code and name columns to AbstractDupCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 汇率表档案重复性校验
 */
public class ExchangeNameDuplCheckPlugin extends AbstractDupCheckPlugin {
    public ExchangeNameDuplCheckPlugin() {
        super("bd_exratetable",
                "T_BD_ExchangeTable",
                "SELECT FID,FNUMBER,FNAME_L2 FROM T_BD_ExchangeTable as a",
                ResManager.loadKDString("汇率表编码", "AbstractComplianceCheckPlugin_17", "imsc-dmw-platform"),
                ResManager.loadKDString("汇率表名称", "AbstractComplianceCheckPlugin_7", "imsc-dmw-platform"),
                true, true, true, true);
    }

}
