package kd.imsc.dmw.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 通用工具
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * null 或没有元素时为空
     */
    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNull(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNull(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNull(int[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 打印附件：逐个交给客户端下载（url）
     */
    public static void downPdfFile(List<Map<String, Object>> attachments, IFormView view) {
        for (Map<String, Object> attachment : attachments) {
            view.download((String) attachment.get("url"));
        }
    }

    /**
     * in 条件的占位符，带括号：3 个时为 (?,?,?)
     */
    public static String getSqlInStr(int size) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < size; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.append(')').toString();
    }
}
