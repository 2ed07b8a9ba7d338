/*
 * Builds SQL text by wrapping or rewriting a caller's query: a count wrapper, a fid-ordered page
 * template, and a page query keyed on any id column.
 */
package kd.imsc.dmw.utils;

/**
 * EAS 查询的分页和计数 SQL。分页以行的 fid 为游标，每页 1000 行，按 fid 排序。
 */
public class DbUtil {

    private DbUtil() {
    }

    /**
     * 分页模板：含一个 %s，由调用方填入带引号的上一页最后一个 fid
     */
    public static String buildPaginationSql(String sql) {
        // Literal % is doubled so that String.format can later fill the %s; a query containing
        // like 'A%' reads like 'A%' again after formatting.
        return "select top 1000 * from (" + sql.replace("%", "%%") + ") t where t.fid > %s order by t.fid";
    }

    /**
     * 计数 SQL：一行，列 c 为总数
     */
    public static String buildCountSql(String sql) {
        return "select count(1) as c from (" + sql + ") t";
    }

    public static String changeCountSql(String sql) {
        return buildCountSql(sql);
    }

    /**
     * 一页数据：在已有条件后接上 idColumn 大于起始值，按 idColumn 排序取前 pageSize 行
     */
    public static String changePageSql(String sql, int pageSize, Object startValue, String idColumn) {
        StringBuilder pageSql = new StringBuilder(sql.replaceFirst("(?i)^\\s*select\\s", "select top " + pageSize + " "));
        if (startValue != null) {
            // With sql "select fid from t where a=1", startValue X'1 and idColumn fid, the result
            // ends "where a=1 and fid > 'X''1' order by fid". Quotes are doubled, and a null
            // startValue adds no condition.
            pageSql.append(sql.toLowerCase().contains(" where ") ? " and " : " where ").append(idColumn)
                .append(" > '").append(String.valueOf(startValue).replace("'", "''")).append('\'');
        }
        return pageSql.append(" order by ").append(idColumn).toString();
    }
}
