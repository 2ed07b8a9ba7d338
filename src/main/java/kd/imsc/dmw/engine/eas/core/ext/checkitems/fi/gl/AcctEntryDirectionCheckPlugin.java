/*
 * Flags accounts whose FAccrualDirection differs from their parent account's, or from the
 * same-numbered parent-company account's. Parents with direction '10' are exempt. The constructor
 * passes both queries and a localized label to AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目校验子项-发生额方向
 */
public class AcctEntryDirectionCheckPlugin extends AbstractAcctCheckPlugin {

	private static final String SAME_ORG_SQL = "SELECT a.* FROM T_BD_AccountView a INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID " +
			" WHERE a.FAccrualDirection <> p.FAccrualDirection " +
			" AND p.FAccrualDirection <> '10'";

	/**
	 * The '10' test sits in the join condition. A counterpart with '10' therefore fails the join,
	 * its FNUMBER becomes null, and the last condition drops the row.
	 */
	private static final String SAME_ACCT_SQL = "SELECT a.* FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS org ON a.FCOMPANYID = org.fid "
			+ "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = org.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
			"AND p_acc.FAccrualDirection <>'10' " +
			"WHERE a.FAccrualDirection <> p_acc.FAccrualDirection "+
			"AND p_acc.FNUMBER IS NOT NULL";

	public AcctEntryDirectionCheckPlugin() {
		super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("发生额方向", "AcctEntryDirectionCheckPlugin_0", "imsc-dmw-platform"));
	}

}
