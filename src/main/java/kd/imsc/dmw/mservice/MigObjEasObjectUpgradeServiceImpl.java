/*
 * Fills blank EAS object names and EAS ids on migration objects, using the source-mapping table in
 * the imsc database and the data schema names in the eip database. beforeExecuteSqlWithResult runs
 * three steps in a fixed order. selectData fills two maps that the caller creates. buildParams
 * reads those maps to build one parameter row per migration object. updateMigrateObj then writes
 * the rows in a new transaction. The maps are the only state passed between steps, so selectData
 * must run before buildParams.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * 升级程序，获取eas对象和集成对象的映射关系，为eas对象名称或eas id为空的迁移对象补全这两个值
 */
public class MigObjEasObjectUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(MigObjEasObjectUpgradeServiceImpl.class);
    // eas对象更新语句
    private static final String INIT_UPDATE_MIGRATE_OBJ = "update t_dmw_migration_easobject set feasobjectname = ?,feasobjectid = ? where fid = ?;";
    // 获取eas对象与集成对象的映射关系
    private static final String SELECT_EAS_OBJ = "select fid,fpkid,fbasedataid  from  t_dmw_easobject_sources";
    // 获取迁移对象关联的eas对象
    private static final String SELECT_MIGRATE_OBJ = "select fid,feasobjectname,feasobjectid  from  t_dmw_migration_easobject WHERE";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success is set up front and never changed. A failed update shows up as the exception
        // rethrown by updateMigrateObj, not as a false result.
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        Map<Long, List<Long>> easObjMap = new HashMap<>(16);
        Map<Long, String> iscObjNameMapping = new HashMap<>(16);
        selectData(easObjMap,iscObjNameMapping);
        List<Object[]> params= buildParams(easObjMap, iscObjNameMapping);
        updateMigrateObj(params);

        return upgradeResult;
    }

    /**
     * 在新事务中批量更新迁移对象的eas对象名称和eas id，失败时回滚
     */
    private static void updateMigrateObj(List<Object[]> params) {
        // requiresNew runs the batch in its own transaction. On any exception the transaction is
        // marked for rollback and the exception is rethrown, so no part of the batch is committed.
        // A null or empty list still opens the transaction but issues no statement.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (params != null && !params.isEmpty()) {
                    DB.executeBatch(DBRoute.of("imsc"), INIT_UPDATE_MIGRATE_OBJ, params);
                }
            } catch (Exception e) {
                logger.error("update t_dmw_migration_easobject iscObj fail,",e);
                txHandle.markRollback();
                throw e;
            }
        }
    }


    /**
     * 获取eas对象id与集成对象id映射关系，然后查询出集成对象名称
     */
    private static void selectData(Map<Long, List<Long>> easObjMap,Map<Long, String> iscObjNameMapping) {
        try(DataSet idDataSet = DB.queryDataSet(MigObjEasObjectUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"),
                SELECT_EAS_OBJ)) {
            Set<Long> iscObjids = new HashSet<>(16);
            while (idDataSet.hasNext()) {
                Row easObj = idDataSet.next();
                Long fbasedataid = easObj.getLong("fbasedataid");
                Long fid = easObj.getLong("fid");
                // One source fid can map to many base data ids, and each row appends to that fid's
                // list, so a repeated pair appears twice there. iscObjids keeps each id only once
                // for the name query.
                easObjMap.putIfAbsent(fid, new ArrayList<>(16));
                easObjMap.get(fid).add(fbasedataid);
                iscObjids.add(fbasedataid);
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Only zh_CN names are read. An id with no zh_CN row gets no entry, so it adds nothing
            // to the name text later.
            sqlBuilder.append("select fid,fname from t_isc_dataschema_l where flocaleid = 'zh_CN' and ");
            sqlBuilder.appendIn("fid", iscObjids.toArray());
            try(DataSet iscDataSet = DB.queryDataSet(MigObjEasObjectUpgradeServiceImpl.class.getName(), DBRoute.of("eip"),
                    sqlBuilder)){
                while (iscDataSet.hasNext()){
                    Row next = iscDataSet.next();
                    iscObjNameMapping.put(next.getLong("fid"),next.getString("fname"));
                }
            }
        }
    }

    /**
     * 更新sql，先判断迁移对象名称eas id有哪些不存在，然后根据映射关系将名称和id拼接起来
     */
    private static List<Object[]> buildParams(Map<Long, List<Long>> easObjMap, Map<Long, String> iscObjNameMapping) {
        List<Object[]> params = new ArrayList<>(16);
        SqlBuilder migrateObjBuilder = new SqlBuilder();
        migrateObjBuilder.append(SELECT_MIGRATE_OBJ);
        // Only migration objects whose fid appears as a source fid are read, so easObjMap.get(fid)
        // below finds a list for each row.
        migrateObjBuilder.appendIn("fid", easObjMap.keySet().toArray());
        try(DataSet migrateObjDataSet = DB.queryDataSet(MigObjEasObjectUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"),
                migrateObjBuilder)){
            while (migrateObjDataSet.hasNext()){
                Row next = migrateObjDataSet.next();
                Long fid = next.getLong("fid");
                String easObjectName = next.getString("feasobjectname");
                String easObjectId = next.getString("feasobjectid");
                StringBuilder easObjIdBuild = new StringBuilder();
                StringBuilder easObjNameBuild = new StringBuilder();
                List<Long> iscObjIds = easObjMap.get(fid);
                // The id text takes every mapped base data id, while the name text skips ids that
                // have no name, so the two can differ in count. For ids 101 and 102 where only 101
                // has name A, the builders hold "101;102;" and "A;" before strDeleteLast.
                for(Long iscObjId:iscObjIds){
                    easObjIdBuild.append(iscObjId).append(';');
                    String iscObjName = iscObjNameMapping.get(iscObjId);
                    if(StringUtil.isNotEmpty(iscObjName)){
                        easObjNameBuild.append(iscObjName).append(';');
                    }
                }
                // A value already present is kept and written back unchanged; only an empty one is
                // replaced.
                if(StringUtil.isEmpty(easObjectName)){
                    easObjectName = StringUtil.strDeleteLast(easObjNameBuild.toString());
                }
                if(StringUtil.isEmpty(easObjectId)){
                    easObjectId = StringUtil.strDeleteLast(easObjIdBuild.toString());
                }
                // The order must match the placeholders in INIT_UPDATE_MIGRATE_OBJ: name, id, then
                // fid.
                List<Object> list = new ArrayList<>(16);
                list.add(easObjectName);
                list.add(easObjectId);
                list.add(fid);
                params.add(list.toArray());
            }
        }
        return params;
    }
}
