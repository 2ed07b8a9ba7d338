/*
 * Base for account-view checks that compare one flag between linked accounts, with the SQL and
 * field label supplied by each subclass. doExecute first runs sameAcctSql, which compares a
 * company's account with the same-numbered account of its parent company. It then runs sameOrgSql,
 * which compares a parent and child account in one company. Each result goes to buildReturnData
 * with a message from getDetailMsg. The specialVerify hook runs before buildCheckItemLog, so
 * findings a subclass adds there land in the same log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * @Description 会计科目类校验项基类
 */
public abstract class AbstractAcctCheckPlugin extends AbstractCheckPlugin {

    /**
     * Each SQL string must select an "fid" column of T_BD_AccountView rows, as the subclass
     * queries do.
     */
    protected String sameOrgSql;
    protected String sameAcctSql;
    /**
     * Localized label inserted into both messages through %s.
     */
    protected String fieldName;

    // 同组织上下级科目不一致
    protected static final String VERIFY_SAME_ORG = "A";
    // 下级组织科目与上级组织不一致
    protected static final String VERIFY_SAME_ACCT = "B";

    /**
     * The first argument is the same-company query and the second the parent-company query;
     * swapping them would pair each result with the wrong message.
     */
    public AbstractAcctCheckPlugin(String sameOrgSql, String sameAcctSql, String fieldName) {
        super("T_BD_AccountView");
        this.sameAcctSql = sameAcctSql;
        this.sameOrgSql = sameOrgSql;
        this.fieldName = fieldName;
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService iscService = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(iscService, sameAcctSql);
        String detailErrMsg = this.getDetailMsg(VERIFY_SAME_ACCT, fieldName);
        this.buildReturnData(resultList, detailErrMsg);
        resultList = executePageQuery(iscService, sameOrgSql);
        detailErrMsg = this.getDetailMsg(VERIFY_SAME_ORG, fieldName);
        this.buildReturnData(resultList, detailErrMsg);
        // Empty by default; subclasses add extra checks here through the same IscService.
        specialVerify(iscService);
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
    /**
     * 特殊流程复写
     * @param iscService
     */
    protected void specialVerify(IscService iscService) {
    }

    /**
     * Unknown keys fall to the default branch and yield an empty message. With VERIFY_SAME_ORG and
     * the label "允许公司增加下级科目", the label fills the %s of the same-company message.
     */
    private String getDetailMsg(String msgKey, String fieldName) {
        String detailMsg = "";
        switch (msgKey) {
            case VERIFY_SAME_ORG:
                detailMsg = ResManager.loadKDString("EAS系统中存在同组织上下级会计科目勾选的%s数据不一致。"
                        , "AbstractAccSubjectCheckPlugin_0", "imsc-dmw-platform", fieldName);
                break;
            case VERIFY_SAME_ACCT:
                detailMsg = ResManager.loadKDString("EAS系统中存在下级组织会计科目勾选的%s数据与上级组织不一致。"
                        , "AbstractAccSubjectCheckPlugin_3", "imsc-dmw-platform", fieldName);
                break;
            default:
                break;
        }
        return detailMsg;
    }
}
