/*
 * Flags accounts whose facctcurrency value '0' conflicts between a parent and a child account, in
 * the same organization or across parent and child companies. The constructor passes both queries
 * and a localized label to AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目校验子项-不合算外币
 */
public class AcctCurrencyCheckPlugin extends AbstractAcctCheckPlugin {

	/**
	 * Here a is the parent, so the parent's fid is returned once for each child whose value is not
	 * '0'.
	 */
	private static final String SAME_ORG_SQL = "SELECT a.fid FROM T_BD_ACCOUNTVIEW a left join T_BD_ACCOUNTVIEW b on a.fid = b.FPARENTID where  a.facctcurrency = '0' and b.FACCTCURRENCY != '0'";
	/**
	 * The subquery takes one same-numbered parent-company account. If there is none, it yields
	 * null and the row is not returned.
	 */
	private static final String SAME_ACCT_SQL = "select a.fid from T_BD_ACCOUNTVIEW a left join T_ORG_COMPANY o on a.FCOMPANYID  = o.fid where a.facctcurrency  != '0' and (select top 1 v.facctcurrency  from T_BD_ACCOUNTVIEW v where v.FCOMPANYID  = o.FPARENTID and v.FNUMBER  = a.fnumber) = '0'";

	public AcctCurrencyCheckPlugin(){
		super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("不合算外币", "AcctCurrencyCheckPlugin_0", "imsc-dmw-platform"));
	}

}
