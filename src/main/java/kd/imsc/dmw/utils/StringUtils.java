/*
 * Null-safe string checks: emptiness, blankness after trimming, and equality where two nulls count
 * as equal.
 */
package kd.imsc.dmw.utils;

/**
 * 字符串判断工具
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * null 或 "" 时为空
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * null、"" 或只含空白时为空白
     */
    public static boolean isBlank(String s) {
        // " " is blank but not empty, so isEmpty and isBlank differ only for whitespace-only text.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * 两个都为 null 时相等
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
