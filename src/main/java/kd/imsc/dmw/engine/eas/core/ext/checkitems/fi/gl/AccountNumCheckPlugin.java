/*
 * Sets up the inherited duplicate check for the account table. It supplies the entity and table
 * names, an id/number/name query, the localized number label, an empty string and four flags, all
 * read by AbstractDupCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AbstractDupCheckPlugin;

public class AccountNumCheckPlugin extends AbstractDupCheckPlugin {
    public AccountNumCheckPlugin() {
        // 科目表
        super("bd_accounttable", "T_BD_AccountTable"
                , "SELECT FID,FNUMBER,FNAME_L2 FROM T_BD_AccountTable as a"
                , ResManager.loadKDString("科目表编码"
                , "AccountNumCheckPlugin_0", "imsc-dmw-platform")
                , "", true, false, true, false);
    }
}
