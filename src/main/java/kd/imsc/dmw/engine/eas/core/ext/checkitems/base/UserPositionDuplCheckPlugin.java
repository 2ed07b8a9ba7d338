/*
 * Runs two position-membership checks on person data and gathers both into one log. The first
 * lists person ids that hold the same position more than once. The second lists membership rows
 * whose person has no row flagged primary. Each check passes a batched query and a matching count
 * query to executePageQuery. Each result goes to buildReturnData with its own localized message
 * before buildCheckItemLog builds the final log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

public class UserPositionDuplCheckPlugin extends AbstractCheckPlugin {
    public UserPositionDuplCheckPlugin() {
        super("T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
        // 职员存在重复职位
        String sql = "SELECT top 1000 FPERSONID as fid FROM T_ORG_POSITIONMEMBER where FPERSONID>%s  GROUP BY " +
                "FPOSITIONID, FPERSONID HAVING COUNT(1) > 1 order by FPERSONID";
        // Groups the same way as the page query, with no id bound and no row limit; each row holds
        // the size of one duplicated position–person pair, with DISTINCT applied to those sizes.
        String sumSql = "SELECT distinct count(1) as c FROM T_ORG_POSITIONMEMBER GROUP BY " +
                "FPOSITIONID, FPERSONID HAVING COUNT(1) > 1";
        // The page query keeps "FPERSONID>%s", TOP 1000 and ORDER BY FPERSONID unformatted for
        // executePageQuery. A person duplicated in two different positions is returned twice.
        List<Map<String, Object>> resultList = executePageQuery(iscService, sql, sumSql);
        String errMsg = ResManager.loadKDString("EAS系统中职员存在重复职位"
                , "UserPositionDuplCheckPlugin_0", "imsc-dmw-platform");
        this.buildReturnData(resultList, errMsg);

        // 职员无主职位
        sql = "SELECT top 1000 FPERSONID as fid FROM T_ORG_POSITIONMEMBER AS a  WHERE NOT EXISTS (" +
                "SELECT 1 FROM T_ORG_POSITIONMEMBER AS b WHERE a.FPERSONID = b.FPERSONID AND b.FISPRIMARY = '1') " +
                "and FPERSONID>%s order by FPERSONID";
        // Counts membership rows rather than distinct people, matching the page query, which also
        // returns one row per membership. A person with three memberships and none primary
        // therefore yields three rows.
        sumSql = "SELECT count(FPERSONID) as c FROM T_ORG_POSITIONMEMBER AS a " +
                " WHERE NOT EXISTS (SELECT 1 FROM T_ORG_POSITIONMEMBER AS b WHERE a.FPERSONID = b.FPERSONID " +
                "AND b.FISPRIMARY = '1')";
        resultList = executePageQuery(iscService, sql, sumSql);
        errMsg = ResManager.loadKDString("EAS系统中职员无主职位"
                , "UserPositionDuplCheckPlugin_1", "imsc-dmw-platform");
        this.buildReturnData(resultList, errMsg);

        // Built only after both checks, so one log holds findings of both kinds.
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
