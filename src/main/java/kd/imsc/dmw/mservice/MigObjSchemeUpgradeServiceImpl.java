/*
 * Fills blank init and all scheme names on migration objects by looking up scheme names in the eip
 * database. beforeExecuteSqlWithResult reads every migration object. buildMapping groups the
 * scheme ids whose name is blank by integration type and records which migration objects wait on
 * each type and id pair. updateSql then queries the names per type and writes both columns in one
 * new transaction. The key text "type&&id" links these steps and must be formed the same way in
 * both.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 升级程序，获取当前集成方案id和名称的映射关系，补全迁移对象上为空的集成方案名称
 */
public class MigObjSchemeUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(MigObjSchemeUpgradeServiceImpl.class);
    // sql 语句
    private static final String INIT_UPDATE_MIGRATE_OBJ = "update t_dmw_migration_easobject set finitschemename = ? where fid = ?;";
    private static final String ALL_UPDATE_MIGRATE_OBJ = "update t_dmw_migration_easobject set fallschemename = ? where fid = ?;";
    private static final String SELECT_MIGRATE_OBJ = "select fid,finitschemename,finitintegrattype,finitschemeid,fallschemename,fallschemeid,fallintegrattype  from  t_dmw_migration_easobject";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success is never set to false; a failed update shows up as the rethrown exception.
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        try(DataSet idDataSet = DB.queryDataSet(MigObjSchemeUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"),
                SELECT_MIGRATE_OBJ)) {
            Map<String, List<Object>> iscMaps = new HashMap<>(16);
            Map<String, List<Long>> initMapping = new HashMap<>(16);
            Map<String, List<Long>> allMapping = new HashMap<>(16);
            buildMapping(idDataSet, iscMaps, initMapping, allMapping);
            // When no migration object has a blank name, nothing is queried or updated.
            if(iscMaps.isEmpty()){
                return upgradeResult;
            }
            updateSql(iscMaps, initMapping, allMapping);
        }
        return upgradeResult;
    }

    /**
     * 更新sql，从eip库查询集成方案名称，然后在新事务中批量更新迁移对象
     */
    private static void updateSql(Map<String, List<Object>> iscMaps, Map<String, List<Long>> initMapping, Map<String, List<Long>> allMapping) {
        List<Object[]> initParams = new ArrayList<>(16);
        List<Object[]> allParams = new ArrayList<>(16);
        // Each type gets its own query because its names are kept in a different table.
        for(Map.Entry<String, List<Object>> map:iscMaps.entrySet()){
            String type = map.getKey();
            List<Object> schemeId = map.getValue();
            SqlBuilder sqlBuilder = new SqlBuilder();
            // try-with-resources accepts the null returned for an unsupported type and skips
            // closing it. The continue then moves to the next type, leaving those objects' names
            // blank.
            try(DataSet nameDataSet = getDataSet(type, schemeId, sqlBuilder)){
                if(nameDataSet == null){
                    continue;
                }
                while (nameDataSet.hasNext()){
                    Row iscScheme = nameDataSet.next();
                    // The key is built from the row's fid text so that it equals the key from
                    // buildMapping, for example "isc_service_flow&&5". If the two forms differed,
                    // no migration object would match.
                    String key = type + "&&" +  iscScheme.get("fid");
                    String name = iscScheme.getString("fname");
                    // Several migration objects can share one scheme, and each of them gets the name.
                    // A blank name is never written, so the field stays empty rather than being
                    // overwritten with blank text.
                    if(StringUtil.isEmpty(name)){
                        continue;
                    }
                    for (Long migrateObj : initMapping.getOrDefault(key, new ArrayList<>(0))) {
                    // A null or zero migration object id is skipped rather than written.
                    if (migrateObj != null && migrateObj != 0L) {
                        List<Object> list = new ArrayList<>(8);
                        list.add(name);
                        list.add(migrateObj);
                        initParams.add(list.toArray());
                    }
                    }
                    for (Long allMigrateObj : allMapping.getOrDefault(key, new ArrayList<>(0))) {
                    if(allMigrateObj != null && allMigrateObj != 0L){
                        List<Object> list = new ArrayList<>(8);
                        list.add(name);
                        list.add(allMigrateObj);
                        allParams.add(list.toArray());
                    }
                    }
                }
            }
        }
        // Both batches share one new transaction, so on any exception neither the init names nor
        // the all names are committed.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (!initParams.isEmpty()) {
                    DB.executeBatch(DBRoute.of("imsc"), INIT_UPDATE_MIGRATE_OBJ, initParams);
                }
                if(!allParams.isEmpty()){
                    DB.executeBatch(DBRoute.of("imsc"), ALL_UPDATE_MIGRATE_OBJ, allParams);
                }
            } catch (Exception e) {
                logger.error("update t_dmw_migration_easobject fail,",e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Fills the given builder with a zh_CN name query on the eip route for the two supported
     * types. Any other type returns null, and its scheme ids are ignored. Duplicate ids in the
     * list are passed as they are.
     */
    private static DataSet getDataSet(String type, List<Object> schemeId, SqlBuilder sqlBuilder) {
        DataSet nameDataSet;
        if("isc_service_flow".equals(type)){
            sqlBuilder.append("select fid,fname from t_isc_service_flow_l where flocaleid = 'zh_CN' and ");
            sqlBuilder.appendIn("fid", schemeId);
            nameDataSet = DB.queryDataSet(MigObjSchemeUpgradeServiceImpl.class.getName(),
                    DBRoute.of("eip"), sqlBuilder);
        }else if("isc_data_copy_trigger".equals(type)){
            sqlBuilder.append("select fid,fname from t_isc_data_copy_trigger_l where flocaleid = 'zh_CN' and ");
            sqlBuilder.appendIn("fid", schemeId);
            nameDataSet = DB.queryDataSet(MigObjSchemeUpgradeServiceImpl.class.getName(),
                    DBRoute.of("eip"), sqlBuilder);
        }else{
            return null;
        }
        return nameDataSet;
    }

    /**
     * 收集方案名称为空的迁移对象的集成方案id，按集成类型分组，并记录"类型&&方案id"到迁移对象id的映射
     */
    private static void buildMapping(DataSet idDataSet, Map<String, List<Object>> iscMaps, Map<String, List<Long>> initMapping, Map<String, List<Long>> allMapping) {
        // The init and all parts of a row are checked separately, so one row can add to both maps.
        // For example, fid 10 with a blank init name, type isc_service_flow and scheme 5 adds 5 to
        // that type's list and 10 under "isc_service_flow&&5".
        while (idDataSet.hasNext()){
            Row migObj = idDataSet.next();
            String initName = migObj.getString("finitschemename");
            if(StringUtil.isEmpty(initName)){
                String initType = migObj.getString("finitintegrattype");
                Long initSchemeId = migObj.getLong("finitschemeid");
                // Ids for both parts go into the same per-type list, so one name query per type
                // serves the init and all mappings alike.
                iscMaps.putIfAbsent(initType, new ArrayList<>(4));
                List<Object> initschemeList = iscMaps.get(initType);
                initschemeList.add(initSchemeId);
                String key = initType + "&&" + initSchemeId;
                initMapping.computeIfAbsent(key, k -> new ArrayList<>(4)).add(migObj.getLong("fid"));
            }
            String allName = migObj.getString("fallschemename");
            if(StringUtil.isEmpty(allName)){
                String allType = migObj.getString("fallintegrattype");
                Long allSchemeId = migObj.getLong("fallschemeid");
                iscMaps.putIfAbsent(allType, new ArrayList<>(4));
                List<Object> allSchemeList = iscMaps.get(allType);
                allSchemeList.add(allSchemeId);
                String key = allType + "&&" + allSchemeId;
                allMapping.computeIfAbsent(key, k -> new ArrayList<>(4)).add(migObj.getLong("fid"));
            }
        }
    }
}
