/*
 * Supports check items for data migrated from EAS. It builds a SQL query that fetches id, name and
 * number for a set of ids. It opens forms: a modal hand-fix page that receives the serialized
 * check log, and a modal list restricted to the ids that failed the check. It also resolves the
 * EAS table name of a migration object through its metadata schema record. Every method is static
 * and keeps no state.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

public class CheckItemHelper {
    /**
     * For T_BD_ACCOUNTVIEW (matched case-insensitively) the company number and name are joined in
     * as orgnum and orgname. Every id is quoted as a string, so ids 1 and 2 give "select a.fid
     * ,a.fname_l2,a.fnumber from T as a where a.fid in ('1','2')".
     */
    public static String buildEASSql(String table, Collection<Object> ids) {
        // 对T_BD_ACCOUNTVIEW的特殊处理, 要把公司和科目组合起来显示.
        Set<String> hasTables = new HashSet<>(Collections.singletonList("T_BD_ACCOUNTVIEW"));
        StringBuilder builder = new StringBuilder();
        if (hasTables.contains(table.toUpperCase())) {
            builder.append("select a.fid,a.fname_l2,a.fnumber,c.fnumber orgnum,c.fname_l2 orgname from ").append(table)
                .append(" as a left join T_ORG_COMPANY c on a.FCOMPANYID  = c.fid where a.fid in (");
        } else {
            builder.append("select a.fid ,a.fname_l2,a.fnumber from ").append(table).append(" as a where a.fid in (");

        }
        for (Object id : ids) {
            // 转义单引号，避免拼接的SQL被注入
            builder.append('\'').append(String.valueOf(id).replace("'", "''")).append('\'').append(',');
        }
        // Drops the comma that the loop leaves after the last id before the list is closed.
        builder.deleteCharAt(builder.length() - 1);
        builder.append(')');
        return builder.toString();
    }

    /**
     * 查询不通过的单据信息展示手工修复的页面
     *
     */
    public static void openHandFixPage(IFormView view, CheckItemLog checkItemLog, Long migrateObjId, Long dbLink) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_hand_fix");
        // The check log travels to the hand-fix form as a JSON string under the key checkItemLog,
        // next to the migration object id and the DB link id.
        parameter.setCustomParam("checkItemLog", JSONObject.toJSONString(checkItemLog));
        parameter.setCustomParam("dmw_migration_object_eas", migrateObjId);
        parameter.setCustomParam("dbLinkId", dbLink);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 打开修复列表页面, 只显示不通过的数据.
     */
    public static void openXhFixPage(IFormView view, String fixUrl, CheckItemLog checkItemLog) {
        List<Object> xhNoPassIds = checkItemLog.getXhNoPassIds();

        List<Long> idList = new ArrayList<>(2);
        if (xhNoPassIds != null && !xhNoPassIds.isEmpty()) {
            // Each id is parsed through its string form, so "42" and 42L both become 42L; a
            // non-numeric id throws NumberFormatException. A null or empty list leaves idList
            // empty.
            idList = xhNoPassIds.stream().map(s -> Long.valueOf(s.toString())).collect(Collectors.toList());
        }
        ListShowParameter parameter = new ListShowParameter();
        // fixUrl is used as the bill form id of the list, lowercased.
        parameter.setBillFormId(fixUrl.toLowerCase());
        QFilter qFilter = new QFilter("id", "in", idList);
        parameter.getListFilterParameter().setFilter(qFilter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 获取EAS表名
     *
     */
    public static String getEasTableName(DynamicObject migration) {
        if (migration == null) {
            return "";
        }
        DynamicObject migrateObj = BusinessDataServiceHelper.loadSingle(migration.getPkValue(), "dmw_migration_object_eas");
        String easObj = migrateObj.getString("easobjectid");
        if (StringUtils.isEmpty(easObj)) {
            return "";
        }
        String[] split = easObj.split(";");
        // Only the segment before the first ';' of easobjectid is used, so "123;x" gives schema id
        // 123; it must be numeric.
        Long easObjId = Long.valueOf(split[0]);
        QFilter qFilter = new QFilter("id", "=", easObjId);
        DynamicObject iscSchema = QueryServiceHelper.queryOne("isc_metadata_schema", "table_name", qFilter.toArray());
        // An empty string signals that no table was found, whether the migration is null, has no
        // EAS object or has no matching schema record.
        if (iscSchema == null) {
            return "";
        }
        return iscSchema.getString("table_name");
    }

}
