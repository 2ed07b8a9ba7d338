/*
 * Formats time values: the span between two millisecond timestamps as localized day, hour, minute,
 * second and millisecond text, and today's date as yyyy-MM-dd.
 */
package kd.imsc.dmw.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 时间工具类
 **/
public class TimeUtils {

    /**
     * 开始和结束计算时间 差值
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 计算时间 字符串
     */
    public static String duration(Object startTime,Object endTime){
        if (startTime == null || endTime == null) {
            return "";
        }
        // Both arguments are read through toString as whole milliseconds; a non-numeric value
        // throws NumberFormatException.
        long ms = Long.parseLong(endTime.toString()) - Long.parseLong(startTime.toString());
        // Equal or reversed timestamps give an empty string instead of a negative duration.
        if (ms <= 0) {
            return "";
        }


        final StringBuilder sb = new StringBuilder();
        long day = ms / (1000 * 60 * 60 * 24);
        if (day > 0) {
            sb.append(day).append(ResManager.loadKDString("天 ", "TimeUtils_0", "imsc-dmw-platform"));
        }
        // Each later unit works on the remainder left by the one before; once nothing remains, the
        // trailing space is trimmed and the text is returned early.
        ms = ms % (1000 * 60 * 60 * 24);
        if (ms == 0) {
            return sb.toString().trim();
        }


        long hour = ms / (1000 * 60 * 60);
        ms = ms % (1000 * 60 * 60);
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString("时 ", "TimeUtils_1", "imsc-dmw-platform"));
        } else {
            // A zero unit is written as 0 only between a larger nonzero unit and a smaller
            // remainder. With the default texts, 86405000 ms gives "1天 0时 0分 5秒", while 5000 ms
            // alone gives just "5秒".
            if (ms != 0 && sb.length() != 0) {
                sb.append('0').append(ResManager.loadKDString("时 ", "TimeUtils_1", "imsc-dmw-platform"));
            }
        }
        if (ms == 0) {
            return sb.toString().trim();
        }


        long min = ms / (1000 * 60);
        ms = ms % (1000 * 60);
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString("分 ", "TimeUtils_2", "imsc-dmw-platform"));
        } else {
            if (ms != 0 && sb.length() != 0) {
                sb.append('0').append(ResManager.loadKDString("分 ", "TimeUtils_2", "imsc-dmw-platform"));
            }
        }
        if (ms == 0) {
            return sb.toString().trim();
        }


        long sec = ms / (1000);
        ms = ms % (1000);
        if (sec > 0) {
            sb.append(sec).append(ResManager.loadKDString("秒 ", "TimeUtils_3", "imsc-dmw-platform"));
        } else {
            if (ms != 0 && sb.length() != 0) {
                sb.append('0').append(ResManager.loadKDString("秒 ", "TimeUtils_3", "imsc-dmw-platform"));
            }
        }
        if (ms == 0) {
            return sb.toString().trim();
        }


        // Only a nonzero millisecond remainder reaches this point, and its text has no trailing
        // space, so no trim is needed.
        sb.append(ms).append(ResManager.loadKDString("毫秒", "TimeUtils_4", "imsc-dmw-platform"));
        return sb.toString();
    }


    /**
     * 格式化当前日期
     * @return 当前日期字符串
     */
    public static String getDateFormat() {
        String format = "";
        //1、取得本地时间：
        final Date date = new Date();
        //2、格式化输出：
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        format = sdf.format(date);
        return format;
    }
}
