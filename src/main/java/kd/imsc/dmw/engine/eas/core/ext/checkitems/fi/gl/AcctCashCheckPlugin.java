/*
 * Flags accounts whose FISCASH differs from their parent account's, or from the same-numbered
 * account in the parent company. The constructor passes both queries and a localized label to
 * AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目校验子项-现金科目
 *
 */
public class AcctCashCheckPlugin extends AbstractAcctCheckPlugin {

	private static final String SAME_ORG_SQL = "SELECT a.fid " +
			" FROM T_BD_AccountView a INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID " +
			" WHERE a.FISCASH <> p.FISCASH";

	/**
	 * The left joins act as inner joins because the WHERE tests p_acc columns. Accounts without a
	 * counterpart, or with a null flag, are not returned.
	 */
	private static final String SAME_ACCT_SQL = "SELECT a.fid " +
			" FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS org ON a.FCOMPANYID = org.fid "
			+ "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = org.FPARENTID AND p_acc.FNUMBER = a.FNUMBER "
			+ "WHERE a.FISCASH <> p_acc.FISCASH " + "AND p_acc.FNUMBER IS NOT NULL";


	public AcctCashCheckPlugin(){
		super(SAME_ORG_SQL, SAME_ACCT_SQL,  ResManager.loadKDString("现金科目", "AcctCashCheckPlugin_0", "imsc-dmw-platform"));
	}

}
