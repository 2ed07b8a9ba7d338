/*
 * General helpers: splitting a list or set into pages, reversing a byte array in place, and
 * converting loosely typed values to Boolean or String.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;

public class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * 分页操作
     *
     * @param list
     * @param pageSize 每页大小
     * @param <T>
     */
    public static <T> List<List<T>> paging(final List<T> list, final int pageSize) {
        if (CollectionUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        List<List<T>> ret = new ArrayList<>(128);
        int total = list.size();
        // Example: 5 items with pageSize 2 give count 3 and the pages [0,2), [2,4) and [4,5).
        int count = (int)Math.ceil(total * 1.0 / pageSize);
        int from = 0;
        for (int i = 0; i < count; i++) {
            int to = (i + 1) * pageSize;
            if (to > total) {
                to = total;
            }
            // Pages are subList views of the input list, so they follow later changes to it.
            List<T> subList = list.subList(from, to);
            ret.add(subList);
            from = to;
        }
        return ret;
    }

    public static <T> List<List<T>> paging(final Set<T> set, final int pageSize) {
        // The set is copied into a list first, so items are paged in the set's iteration order.
        return paging(new ArrayList<T>(set), pageSize);
    }

    public static void reverseArray(byte[] src) {
        if (src == null || src.length <= 1) {
            return;
        }
        for (int start = 0, end = src.length - 1; start < end; start++, end--) {
            byte temp = src[start];
            src[start] = src[end];
            src[end] = temp;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        } else if (value instanceof Boolean) {
            return (Boolean)value;
        }
        // After trimming, "1" is true and any other text is true only if it equals "true" ignoring
        // case. So " 1 " and Integer 1 give true, while "0" and "yes" give false.
        String s = String.valueOf(value).trim();
        if ("1".equals(s)) {
            return Boolean.TRUE;
        } else {
            return Boolean.valueOf(s);
        }
    }

    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        // Unlike String.valueOf, null stays null instead of becoming the text "null".
        return String.valueOf(value);
    }
}
