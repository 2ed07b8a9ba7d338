// Stand-in for the platform's string helpers, written for this project's callers; not the platform itself.
package kd.bos.dataentity.utils;

/**
 * String helpers that treat null like empty text: the empty and equality tests accept null, join
 * writes null items as empty text, and substringAfter gives "" for a null text.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static String join(Object[] items, char separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            joined.append(i == 0 ? "" : String.valueOf(separator)).append(items[i] == null ? "" : items[i]);
        }
        return joined.toString();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            joined.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return joined.toString();
    }

    /** The text after the first separator, or "" when there is none. */
    public static String substringAfter(String s, String separator) {
        int at = s == null ? -1 : s.indexOf(separator);
        return at < 0 ? "" : s.substring(at + separator.length());
    }
}
