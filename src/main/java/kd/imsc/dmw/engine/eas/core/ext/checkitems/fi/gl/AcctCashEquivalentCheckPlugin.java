/*
 * Flags accounts whose FISCASHEQUIVALENT differs from their parent account's, or from the
 * same-numbered account in the parent company. The constructor passes both queries and a localized
 * label to AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目校验子项-现金等价物
 *
 */
public class AcctCashEquivalentCheckPlugin extends AbstractAcctCheckPlugin {

	private static final String SAME_ORG_SQL = "SELECT a.fid FROM T_BD_AccountView a INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID  WHERE a.FISCASHEQUIVALENT  <> p.FISCASHEQUIVALENT ";
	/**
	 * Unlike the same-organization query, this returns all columns. The IS NOT NULL test limits
	 * the rows to accounts whose parent company has the same number.
	 */
	private static final String SAME_ACCT_SQL = "SELECT a.* FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS org ON a.FCOMPANYID = org.fid "
			+ "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = org.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
			" WHERE a.FISCASHEQUIVALENT  <> p_acc.FISCASHEQUIVALENT" +
			" AND p_acc.FNUMBER IS NOT NULL";

	public AcctCashEquivalentCheckPlugin(){
		super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("现金等价物", "AcctCashEquivalentCheckPlugin_0", "imsc-dmw-platform"));
	}

}
