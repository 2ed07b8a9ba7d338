/*
 * Dynamic form that lists, for manual fixing, the EAS records that failed a check item. It reads a
 * JSON CheckItemLog from the custom parameters and, if the log has no EAS table name, falls back
 * to the table of the migration object. It then queries all erroneous ids in one statement through
 * the ISC service for the given connection. Each returned row becomes an "entryentity" row tagged
 * with the error type it was listed under.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.helper.CheckItemHelper;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

import org.apache.commons.collections.MapUtils;

public class HandFixEditPlugin extends AbstractImbdDymicPlugin {
    private static final String ERROR_TYPE = "errortype";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The check log is a JSON string; when it is null or empty, a tip is shown and the entry
        // stays empty.
        String checkLog = (String) this.getView().getFormShowParameter().getCustomParams().get("checkItemLog");
        if (StringUtil.isEmpty(checkLog)) {
            String msg = ResManager.loadKDString("检查项检查数据不存在。", "HandFixEditPlugin_0", "imsc-dmw-platform", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        CheckItemLog checkItemLog = JSONObject.parseObject(checkLog, CheckItemLog.class);
        String easTable = checkItemLog.getEasTableName();
        Long migrateObj = (Long) this.getView().getFormShowParameter().getCustomParams().get("dmw_migration_object_eas");
        // The migration object is loaded only when the log carries no table name; an empty string
        // from the helper means no table could be found, and the form stops with a tip.
        if(StringUtils.isEmpty(easTable)){
            DynamicObject migration = BusinessDataServiceHelper.loadSingleFromCache(migrateObj, "dmw_migration_object_eas");
           easTable = CheckItemHelper.getEasTableName(migration);
           if ("".equals(easTable)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("找不到EAS表名", "HandFixEditPlugin_1", "imsc-dmw-platform", new Object[0]));
                return;
            }
        }
        // Keys are error types and values are the EAS ids that failed under each type; with no
        // entries there is nothing to query.
        Map<String, List<Object>> errorEasIds = checkItemLog.getErrorEasIds();
        if (MapUtils.isEmpty(errorEasIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无错误数据", "HandFixEditPlugin_2", "imsc-dmw-platform", new Object[0]));
            return;
        }


        //查询query库的eas数据
        Long dbLinkId = (Long) this.getView().getFormShowParameter().getCustomParams().get("dbLinkId");
        IscService service = new IscServiceImpl(dbLinkId);
        // Ids from all error types are merged into one set, so an id listed under several types is
        // queried once.
        Set<Object> easSets = new HashSet<>(16);
        errorEasIds.entrySet().stream().forEach(n-> easSets.addAll(n.getValue()));
        String sql = CheckItemHelper.buildEASSql(easTable, easSets);
        // The second argument to pageQuery is false, and every row is read as a Map keyed by
        // lower-case column names.
        List<Object> easResultList = service.pageQuery(sql, false);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (Map.Entry<String, List<Object>> easIds : errorEasIds.entrySet()) {
            // The id list is copied into a HashSet, so the filter below matches by equals; a
            // returned fid must have the same Java type as the stored id to match.
            Set<Object> value = new HashSet<>(easIds.getValue());
            String key = easIds.getKey();
            // Rows are filtered again per error type, so a record that failed under two types
            // produces two entry rows, one for each type.
            List<Object> datas = easResultList.stream().filter(n -> value.contains(((Map) n).get("fid"))).collect(Collectors.toList());
           for (Object data : datas) {
               Map<String, Object> map = (Map) data;
               DynamicObject row = entryEntity.addNew();
               // fid is cast to String, so the query is expected to return it as text.
               String id = (String) map.get("fid");
               row.set(ERROR_TYPE, key);
               row.set("id", id);
               row.set("name", map.get("fname_l2"));
               row.set("number", map.get("fnumber"));
               row.set("orgnum", map.get("orgnum"));
               row.set("orgname", map.get("orgname"));

           }

        }

    }

}
