/*
 * Helpers that build query filters and column lists for F7 pickers. They also push filters into a
 * picker's list parameters just before the picker opens, from inside a BeforeF7SelectEvent
 * handler. Filters go into the list parameter's filter list, except the always-false one, which is
 * set as its single filter. getDataScopeFilter asks the permission service for the current user's
 * data permission, scoped to one organization.
 */
package kd.imsc.dmw.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * F7帮助类
 */
public class F7Utils {
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";

    private F7Utils() {
    }

    public static QFilter getEnableStatus() {
        // Builds the same condition as getEnableFilter, with the field name taken from the ENABLE
        // constant.
        return new QFilter(ENABLE, "=", "1");
    }

    public static QFilter getDataStatus() {
        return new QFilter(STATUS, "=", "C");
    }

    /**
     * Returns without changing the picker when the filter is null. Otherwise it switches the
     * picker to the bos_listf7 form and appends the filter to the picker's list filters.
     */
    public static void addCustomF7Filter(BeforeF7SelectEvent evt, QFilter filter) {
        if (filter == null) {
            return;
        }
        // The cast assumes the event's show parameter is a ListShowParameter; any other type makes
        // this throw ClassCastException.
        ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.getListFilterParameter().getQFilters().add(filter);
    }

    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", "1"); //启用
    }

    public static QFilter getCommonStatusFilter() {
        QFilter fs = new QFilter("status", "=", "C"); //已审核
        // Both conditions are joined with AND, so only rows whose status is C and whose enable is
        // 1 match.
        fs.and("enable", "=", "1");
        return fs;
    }

    /**
     * 获取永远为false的条件
     */
    public static QFilter getEveFalseFilter() {
        return QFilter.of("1 != 1");
    }

    /**
     * Joins the names with commas and no spaces, e.g. [id, number, name] gives "id,number,name".
     * An empty list gives "" and a null list gives null.
     */
    public static String getSelectCols(List<String> cols) {
        if (cols == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int len = cols.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(cols.get(i));
        }
        return sb.toString();
    }

    /**
     * The varargs twin of the list version, with the same output rules: ("a", "b") gives "a,b" and
     * no arguments give "".
     */
    public static String getSelectCols(String... cols) {
        if (cols == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(cols[i]);
        }
        return sb.toString();
    }

    /**
     * add cols to existCols
     *
     * @param existCols eg: a1,b1,c1
     * @param cols       eg: a2,b2
     * @return eg: a1,b1,c1,a2,b2
     */
    public static String appendSelectCols(String existCols, String... cols) {
        // If both existCols and cols are empty, the result is whatever getSelectCols returned,
        // which may be null or "".
        String selects = getSelectCols(cols);
        if (kd.bos.util.StringUtils.isEmpty(existCols)) {
            return selects;
        }
        if (kd.bos.util.StringUtils.isEmpty(selects)) {
            return existCols;
        }
        // Example: existCols "a1,b1" and cols ("a2") give "a1,b1,a2".
        return existCols + "," + selects;
    }

    /**
     * 添加单个过滤条件
     *
     * @param evt
     * @param qFilter
     */
    public static void addF7Filter(BeforeF7SelectEvent evt, QFilter qFilter) {
        if (evt == null)
            return;
        if (qFilter == null) {
            return;
        }
        // Appends to the picker's existing filter list, so filters added earlier in the same event
        // stay in force.
        getFilter(evt).getQFilters().add(qFilter);
    }

    /**
     * 添加多个过滤条件
     *
     * @param evt
     * @param qFilters
     */
    public static void addF7Filter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        getFilter(evt).getQFilters().addAll(qFilters);
    }

    /**
     * F7条件过滤添加一个永远为false的条件, 使得过滤后的结果是没有数据的
     *
     * @param evt
     */
    public static void addEveFalseF7Filter(BeforeF7SelectEvent evt) {
        // Sets the list parameter's single filter instead of appending to the filter list that
        // addF7Filter uses.
        getFilter(evt).setFilter(F7Utils.getEveFalseFilter());
    }

    public static ListFilterParameter getFilter(BeforeF7SelectEvent evt) {
        return ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
    }

    /**
     * 创建多选F7查询过滤条件(仅支持单个id)
     *
     * @param multiF7Key   多选F7字段标识
     * @param multiF7Value 多选F7过滤值
     */
    public static QFilter buildMultiF7QFilter(String multiF7Key, Object multiF7Value) {
        // A one-element set, so the result is the same "in" filter as the set overload builds; a
        // null value becomes a set holding null.
        Set<Object> multiF7Values = new HashSet<>(1);
        multiF7Values.add(multiF7Value);
        return buildMultiF7QFilter(multiF7Key, multiF7Values);
    }

    /**
     * 创建多选F7查询过滤条件(仅支持多个id)
     *
     * @param multiF7Key    多选F7字段标识
     * @param multiF7Values 多选F7过滤值列表
     */
    public static QFilter buildMultiF7QFilter(String multiF7Key, Set<Object> multiF7Values) {
        // The field key is joined to fbasedataid, e.g. key "entry" and values {1, 2} give the
        // filter entry.fbasedataid in (1, 2).
        return new QFilter(String.join(".", multiF7Key, "fbasedataid"), "in", multiF7Values);
    }

    /**
     * 根据应用、实体、组织，获取用户对应组织级别的数据权限过滤条件
     *
     * @param appNumber
     * @param entityName
     * @param orgId
     */
    public static QFilter getDataScopeFilter(String appNumber, String entityName, long orgId) {
        long userId = UserServiceHelper.getCurrentUserId();
        // The app id comes from the cached app metadata looked up by appNumber; the permission
        // service then needs the current user, that id, the entity and a one-element organization
        // list.
        AppInfo appInfo = EntityMetadataCache.getAppInfo(appNumber);
        String appId = appInfo.getId();
        return PermissionServiceHelper.getDataPermission(userId, appId, entityName, Collections.singletonList(orgId));
    }

    /**
     * 组织控件参照启用包含下级组织
     *
     * @param evt
     */
    public static void setOrgUserF7IncludeAllSub(BeforeF7SelectEvent evt) {
        // Sets only the custom parameter isIncludeAllSub to true; call it before the picker opens
        // so the parameter goes out with it.
        evt.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
    }

}
