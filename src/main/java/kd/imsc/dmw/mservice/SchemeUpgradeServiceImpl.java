/*
 * Rewrites each migration scheme's fmigrationmodel that holds no comma by wrapping it in commas.
 * It reads the whole scheme table in one pass, collects the changed rows, and writes them with a
 * single batch update on the imsc route.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级程序，将迁移方案中不含分隔符的 fmigrationmodel 值前后加上逗号
 */
public class SchemeUpgradeServiceImpl implements IUpgradeService {
    /**
     * The comma is both the wrapper that is added and the sign that a value was already converted.
     */
    private static final String SPLIT = ",";
    /**
     * Parameters are the wrapped value, then the scheme fid.
     */
    private static final String UPDATE_MIGRATE_SCHEME = "update t_dmw_scheme_eas set fmigrationmodel = ? where fid = ?;";
    private static final String SELECT_MIGRATE_SCHEME = "select fid,fmigrationmodel from t_dmw_scheme_eas";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success is never set to false; a failing batch shows up as an exception.
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        try(DataSet idDataSet = DB.queryDataSet(SchemeUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"),
                SELECT_MIGRATE_SCHEME)) {
            List<Object[]> allParams = new ArrayList<>(16);
            // Rows with no value or whose value already contains a comma are skipped, so a second
            // run leaves converted rows alone. Any other value is wrapped, e.g. "2" becomes ",2,".
            while (idDataSet.hasNext()){
                Row migScheme = idDataSet.next();
                String migModel = migScheme.getString("fmigrationmodel");
                Long fid = migScheme.getLong("fid");
                List<Object> list = new ArrayList<>(4);
                if(migModel == null || migModel.contains(SPLIT)){
                    continue;
                }
                list.add(SPLIT + migModel + SPLIT);
                list.add(fid);
                allParams.add(list.toArray());
            }
            // With nothing to convert, the batch is skipped and the result is returned as is.
            if(allParams.isEmpty()){
                return upgradeResult;
            }
            DB.executeBatch(DBRoute.of("imsc"), UPDATE_MIGRATE_SCHEME, allParams);
        }

        return upgradeResult;
    }
}
