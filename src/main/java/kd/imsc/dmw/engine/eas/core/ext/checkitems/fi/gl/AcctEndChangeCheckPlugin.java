/*
 * Flags accounts whose fischangecurrency is not '1' while their parent account's is. It also flags
 * accounts where the same-numbered parent-company account has '1' and this one differs. The
 * constructor passes both queries and a label to AbstractAcctCheckPlugin. The specialVerify
 * override adds a third rule that flags accounts combining facctcurrency '0' with
 * fischangecurrency '1'.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;

/**
 * 会计科目校验子项-期末调汇
 */
public class AcctEndChangeCheckPlugin extends AbstractAcctCheckPlugin {

	/**
	 * The WHERE test on b turns the left join into an inner join, so only accounts that have a
	 * parent are returned.
	 */
	private static final String SAME_ORG_SQL = "SELECT a.* FROM T_BD_ACCOUNTVIEW a left join T_BD_ACCOUNTVIEW b on a.FPARENTID  = b.FID where b.fischangecurrency = '1' and a.fischangecurrency != '1' ";

	private static final String SAME_ACCT_SQL = "select a.FID  from T_BD_ACCOUNTVIEW as a left join T_ORG_COMPANY as o on a.FCOMPANYID  = o.fid "
			+ "left join T_BD_ACCOUNTVIEW as p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
			"WHERE a.fischangecurrency <> p_acc.fischangecurrency " +
			"AND p_acc.fischangecurrency = '1' " +
			"AND p_acc.FNUMBER IS NOT NULL";

	private static final String SELECT_SQL = "select a.fid from T_BD_ACCOUNTVIEW a where a.facctcurrency = '0' and a.fischangecurrency = '1'";

	public AcctEndChangeCheckPlugin(){
		super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("期末调汇", "AcctEndChangeCheckPlugin_1", "imsc-dmw-platform"));
	}

	@Override
	protected void specialVerify(IscService service) {
		List<Map<String, Object>> resultList = executePageQuery(service, SELECT_SQL);
		String detailErrMsg = ResManager.loadKDString("EAS系统中存在会计科目同时勾选了期末调汇与不合算外币。", "AcctEndChangeCheckPlugin_2", "imsc-dmw-platform");
		buildReturnData(resultList, detailErrMsg);
	}
}
