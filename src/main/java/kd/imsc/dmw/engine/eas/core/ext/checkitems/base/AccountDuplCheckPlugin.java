/*
 * Sets up the shared duplicate check for account purposes: entity bd_acctpurpose, source table
 * T_BD_AccountProperty, a query for id, number and name, and localized labels for code and name.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账户用途一致性校验，对账户用途唯一性
 */
public class AccountDuplCheckPlugin extends AbstractDupCheckPlugin {

    public AccountDuplCheckPlugin() {
        super("bd_acctpurpose",
                "T_BD_AccountProperty",
                "SELECT FID,FNUMBER,FNAME_L2 from T_BD_AccountProperty as a",
                ResManager.loadKDString("账户用途编码", "AbstractComplianceCheckPlugin_15",
                        "imsc-dmw-platform", new Object[0]),
                ResManager.loadKDString("账户用途名称", "AbstractComplianceCheckPlugin_5",
                        "imsc-dmw-platform", new Object[0]),
                true, true, true, true);
    }
}
