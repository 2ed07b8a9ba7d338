/*
 * Lists account-view rows that have the FAC flag set to '1' but have no FCAA value. doExecute
 * pages through them with one query and records them all under a single localized message. It then
 * builds the log.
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
 * @Description 核算科目选核算维度
 */
public class AcctAccheckCheckPlugin extends AbstractCheckPlugin {

/**
 * Both '' and NULL are tested, because on most databases an empty string does not satisfy IS NULL.
 */
private static final String sql = "SELECT a.fid  FROM T_BD_ACCOUNTVIEW a where a.FAC  = '1' and (a.FCAA = ''" +
            " or a.FCAA  is null)";

    public AcctAccheckCheckPlugin() {
        super("T_BD_AccountView");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService iscService = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(iscService
                , sql);
        String detailErrMsg = ResManager.loadKDString("EAS系统中存在会计科目勾选往来核算但未勾选无核算维度。"
                , "AcctAccheckCheckPlugin_1", "imsc-dmw-platform");
        // All matched rows share this one message; no per-row detail is added.
        this.buildReturnData(resultList, detailErrMsg);
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
