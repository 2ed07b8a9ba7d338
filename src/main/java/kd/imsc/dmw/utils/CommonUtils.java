/*
 * Static helpers shared across forms and operations: null-or-empty checks for collections, maps
 * and arrays, and reading form custom parameters as raw, long or text values. They also build
 * option sets for operations run in the background, compose failure messages, fill an attachment
 * field, send files to the client and build SQL in-placeholders. getLongCustomParamValue relies on
 * toLong, and getMutexOperateOption extends getOperateOption.
 */
package kd.imsc.dmw.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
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
     * 表单的自定义参数
     */
    public static Object getCustomParamValue(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /**
     * 表单的自定义参数（长整型），未传时为 0
     */
    public static long getLongCustomParamValue(IFormView view, String key) {
        return toLong(getCustomParamValue(view, key));
    }

    /**
     * 参数值（长整型），未传或为空时为 0
     */
    public static long toLong(Object value) {
        // Numbers are narrowed with longValue, so 3.9 becomes 3. Any other value goes through its
        // trimmed text, so " 42 " becomes 42; null or blank text gives 0, and non-numeric text
        // throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || StringUtils.isBlank(value.toString()) ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * 表单的自定义参数（文本），未传时为 null
     */
    public static String getStringCustomParamValue(IFormView view, String key) {
        Object value = getCustomParamValue(view, key);
        return value == null ? null : value.toString();
    }

    /**
     * 后台操作的选项：不交互、有权限、不进工作流
     *
     * @param ignoreValidation 是否忽略校验
     */
    public static OperateOption getOperateOption(boolean ignoreValidation) {
        OperateOption option = OperateOption.create();
        // Option values are stored as the strings "true" or "false", not as booleans.
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(ignoreValidation));
        return option;
    }

    /**
     * 同 getOperateOption，并按参数决定保存时是否校验网络互斥锁
     *
     * @param checkMutex 是否校验网络互斥
     */
    public static OperateOption getMutexOperateOption(boolean checkMutex) {
        // Validation is never ignored on this path; only the mutexcheck flag depends on the
        // argument.
        OperateOption option = getOperateOption(false);
        option.setVariableValue("mutexcheck", String.valueOf(checkMutex));
        return option;
    }

    /**
     * 操作失败的信息：结果消息加各条错误、校验信息，及所建单据的主键
     */
    public static String buildOperationResultMessage(OperationResult result, long pkId) {
        // The key is appended only when positive: pkId 1001 gives the detail followed by "(1001)",
        // while 0 adds nothing.
        return OperationUtils.getErrDetail(result) + (pkId > 0 ? "(" + pkId + ")" : "");
    }

    /**
     * 附件字段的值：只含一个附件（bd_attachment 的 id）
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType itemType, long attachmentId) {
        MulBasedataDynamicObjectCollection files = new MulBasedataDynamicObjectCollection(itemType);
        // addNew appends one row to the collection, and that row's fbasedataid receives the
        // attachment id.
        files.addNew().set("fbasedataid", attachmentId);
        return files;
    }

    /**
     * 打印附件：逐个交给客户端下载（url）
     */
    public static void downPdfFile(List<Map<String, Object>> attachments, IFormView view) {
        for (Map<String, Object> attachment : attachments) {
            // Each map's url value must be a String; one download call is made per attachment, in
            // list order.
            view.download((String) attachment.get("url"));
        }
    }

    /**
     * in 条件的占位符，带括号：3 个时为 (?,?,?)
     */
    public static String getSqlInStr(int size) {
        // Size 1 gives "(?)"; size 0 or a negative size skips the loop and gives "()".
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < size; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.append(')').toString();
    }
}
