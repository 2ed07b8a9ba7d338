/*
 * Date helpers for millisecond differences and for formatting with any pattern. A fixed
 * second-precision pattern is shared by getDateString and parseDate.
 */
package kd.imsc.dmw.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * 两个时间相差的毫秒数
     */
    public static long dataReduce(Date end, Date start) {
        // Positive when end is later than start, so a one-minute gap gives 60000. A null argument
        // throws NullPointerException.
        return end.getTime() - start.getTime();
    }

    /**
     * 按格式输出日期，null 时返回 ""
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat per call keeps formatter state unshared across threads.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String getCurrTimeFormat(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * 日期转为字符串，与 parseDate 互逆
     */
    public static String getDateString(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    public static Date parseDate(String date) {
        // Only null or "" returns null; blank text such as " " reaches the parser and fails.
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_TIME_PATTERN).parse(date);
        } catch (ParseException e) {
            // Unparseable text is rethrown as DmwBizException carrying the input and the
            // ParseException.
            throw new DmwBizException(date, e);
        }
    }
}
