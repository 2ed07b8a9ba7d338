/*
 * Supplies the two queries and the label for the FISALLOWCA flag to AbstractAcctCheckPlugin, which
 * runs them and reports the results.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 允许公司增加下级科目
 */
public class AcctAllowAddCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Flags a child account only when its parent has '0' and the child differs. For example,
     * parent '0' with child '1' is reported, but parent '1' with child '0' is not.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid FROM T_BD_AccountView a INNER JOIN T_BD_AccountView p " +
            "ON a.FParentID = p.FID  WHERE a.FISALLOWCA <> p.FISALLOWCA  AND p.FISALLOWCA = '0'";
    /**
     * Matches each account to the same-numbered account of its company's parent company, but only
     * where that parent account has '0'. The IS NOT NULL test drops accounts with no such match.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS" +
            " org ON a.FCOMPANYID = org.fid LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = " +
            "org.FPARENTID AND p_acc.FNUMBER = a.FNUMBER AND p_acc.FISALLOWCA = '0' WHERE a.FISALLOWCA <> " +
            "p_acc.FISALLOWCA AND p_acc.FNUMBER IS NOT NULL";

    public AcctAllowAddCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL
                , ResManager.loadKDString("允许公司增加下级科目"
                , "AcctAllowAddCheckPlugin_0", "imsc-dmw-platform"));
    }

}
