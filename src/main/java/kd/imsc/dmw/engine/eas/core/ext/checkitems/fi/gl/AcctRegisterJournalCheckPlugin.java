/*
 * Flags EAS account views whose daily-journal flag differs from a flagged parent account, or from
 * a flagged same-numbered account in the parent company, using the shared account-check base
 * class.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

public class AcctRegisterJournalCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * The inner join skips accounts with no parent, so they are never reported by this query.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid FROM T_BD_AccountView a INNER JOIN T_BD_AccountView p ON "
            + "a.FParentID = p.FID  WHERE a.FISOUTDAILYACCOUNT <> p.FISOUTDAILYACCOUNT and p.FISOUTDAILYACCOUNT ='1'";

    // 先根据公司的父子层级关系，以及科目编码相同，整出来一对一对数据，再判断字段是不是相同。
    private static final String SAME_ACCT_SQL = "SELECT a.fid FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS "
            + "org ON a.FCOMPANYID = org.fid LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = org.FPARENTID "
            + "AND p_acc.FNUMBER = a.FNUMBER  "
            + "WHERE a.FISOUTDAILYACCOUNT  <> p_acc.FISOUTDAILYACCOUNT AND p_acc.FISOUTDAILYACCOUNT = '1' AND p_acc"
            + ".FNUMBER IS NOT NULL";

    /**
     * The localized label passed last names this check item.
     */
    public AcctRegisterJournalCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("出日记账", "AcctRegisterJournalCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
    }
}
