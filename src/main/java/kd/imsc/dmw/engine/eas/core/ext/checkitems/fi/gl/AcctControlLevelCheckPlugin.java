/*
 * Flags accounts with a lower FLevel than their parent account, or than the same-numbered account
 * in the parent company. The constructor passes both queries and a localized label to
 * AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目校验子项-控制下级级次
 */
public class AcctControlLevelCheckPlugin extends AbstractAcctCheckPlugin {


	/**
	 * A parent with FLevel 3 and a child with FLevel 2 flags the child. Equal levels pass.
	 */
	private static final String SAME_ORG_SQL = "SELECT a.fid FROM T_BD_AccountView a INNER JOIN T_BD_AccountView p ON a.FparentID = p.FID " +
			" WHERE p.FLevel > a.FLEVEL";
	private static final String SAME_ACCT_SQL = "SELECT a.fid FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS org ON a.FCOMPANYID = org.fid " +
			"LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = org.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
			"WHERE a.FLevel < p_acc.FLevel" +
			" AND p_acc.FNUMBER IS NOT NULL";

	public AcctControlLevelCheckPlugin(){
		super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("控制下级级次", "AcctControlLevelCheckPlugin_0", "imsc-dmw-platform"));
	}

}
