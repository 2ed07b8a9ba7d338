/*
 * Sets up the shared duplicate check for banks: entity bd_finorginfo, source table T_BD_Bank, a
 * query for id, number and name, and localized labels for code and name.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行一致性校验，对银行名称创建做比较
 */
public class BankNameDuplCheckPlugin extends AbstractDupCheckPlugin {

    public BankNameDuplCheckPlugin() {
        super("bd_finorginfo",
                "T_BD_Bank",
                "SELECT FID,FNUMBER,FNAME_L2 FROM T_BD_Bank as a",
                ResManager.loadKDString("银行编码", "AbstractComplianceCheckPlugin_16",
                        "imsc-dmw-platform", new Object[0]),
                ResManager.loadKDString("银行名称", "AbstractComplianceCheckPlugin_6",
                        "imsc-dmw-platform", new Object[0]),
                true, true, true, true);
    }
}
