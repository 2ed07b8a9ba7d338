/*
 * Flags EAS account views whose quantity-accounting flag breaks inheritance, and hands two
 * detection queries and a localized item name to the shared account-check base class.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

public class AcctIsQtyCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Finds accounts flagged '1' that have a child account not flagged '1'.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid FROM T_BD_ACCOUNTVIEW a "
        + "left join T_BD_ACCOUNTVIEW b on a.fid = b.FPARENTID "
        + "where a.fisqty = '1' and b.fisqty != '1'";

    /**
     * Pairs each account with the same-numbered account of its company's parent company, and
     * reports it when that account is flagged '1' and this one differs.
     */
    private static final String SAME_ACCT_SQL = "select a.FID  from T_BD_ACCOUNTVIEW as a "
        + "left join T_ORG_COMPANY as o on a.FCOMPANYID  = o.fid "
        + "left join T_BD_ACCOUNTVIEW as p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER "
        + "WHERE a.fisqty <> p_acc.fisqty AND p_acc.fisqty = '1' AND p_acc.FNUMBER IS NOT NULL";

    public AcctIsQtyCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("数量核算", "AcctIsQtyCheckPlugin_0", "imsc-dmw-platform",
            new Object[0]));
    }
}
