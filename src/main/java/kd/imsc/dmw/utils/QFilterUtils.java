/*
 * Builds ready-made QFilter conditions for common lookups: the enable flag, audited status,
 * equality on number or id, id membership in a list, and a literal 1 = 1 comparison.
 */
package kd.imsc.dmw.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * @description: QFilter工具
 **/
public class QFilterUtils {

    public static QFilter getEnableQFilter() {
        // The no-argument form asks for enabled records only.
        return QFilterUtils.getEnableQFilter(true);
    }

    public static QFilter getAllDataQFilter() {
        return new QFilter("1", "=", 1);
    }

    public static QFilter getAuditedQfilter() {
        return new QFilter("status", "=", "C");
    }

    public static QFilter getEnableQFilter(boolean enable) {
        // The enable field is compared with the string "1" or "0", not a boolean, so true becomes
        // "1".
        return new QFilter("enable", "=", (enable ? "1" : "0"));
    }

    public static QFilter getNumberEqFilter(String number) {
        return new QFilter("number", "=", number);
    }

    public static QFilter getIdEqFilter(Object id) {
        return new QFilter("id", "=", id);
    }

    public static QFilter getIdInFilter(List<?> idList) {
        return new QFilter("id", "in", idList);
    }
}
