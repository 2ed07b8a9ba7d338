/*
 * Null-tolerant readers and small builders for DynamicObject: primary keys of objects and their
 * references, strings, and multi-select values. They also flatten validator data packages and
 * entry rows, and pass creation and numbering to the platform service helpers.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 数据对象取值工具，空对象时返回默认值
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 主键，对象为空时为 0
     */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        // The key goes through its text, so Long and numeric-string keys both work, while
        // non-numeric text throws NumberFormatException.
        return Long.parseLong(String.valueOf(obj.getPkValue()));
    }

    /**
     * 引用的基础资料的主键，未引用时为 0
     */
    public static long getPkValue(DynamicObject obj, String refKey) {
        return obj == null ? 0L : getPkValue(obj.getDynamicObject(refKey));
    }

    /**
     * 引用的基础资料的主键文本，未引用时为 ""
     */
    public static String getStrPkValue(DynamicObject obj, String refKey) {
        DynamicObject ref = obj == null ? null : obj.getDynamicObject(refKey);
        // Unlike getPkValue, a missing reference yields "" rather than 0.
        return ref == null || ref.getPkValue() == null ? "" : String.valueOf(ref.getPkValue());
    }

    public static String getString(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    /**
     * 按主键设置引用的基础资料
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String refKey, long pkValue) {
        // Writes the property named refKey plus _id, such as org_id for refKey org; obj must not
        // be null.
        obj.set(refKey + "_id", pkValue);
    }

    public static String getDynamicObjectStringValue(DynamicObject obj, String refKey, String prop) {
        return getString(obj == null ? null : obj.getDynamicObject(refKey), prop);
    }

    /**
     * 多选下拉的值（",A,B,"）拆为 {A, B}
     */
    public static Set<String> getMulcomboSet(String mulcombo) {
        Set<String> values = new LinkedHashSet<>(8);
        if (StringUtils.isEmpty(mulcombo)) {
            return values;
        }
        // split drops the trailing empty parts and the filter drops the leading one, so ",A,B,A,"
        // yields {A, B}. The LinkedHashSet keeps first-seen order and removes duplicates, and
        // parts are not trimmed.
        Arrays.stream(mulcombo.split(",")).filter(StringUtils::isNotBlank).forEach(values::add);
        return values;
    }

    /**
     * 校验数据包的数据
     */
    public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] datas) {
        // Copied into an ArrayList so callers can add or remove elements, which the fixed-size
        // Arrays.asList view would refuse.
        return new ArrayList<>(Arrays.asList(convertArrays(datas)));
    }

    public static DynamicObject[] convertArrays(ExtendedDataEntity[] datas) {
        return Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    /**
     * 所有数据的某个分录的行
     */
    public static List<DynamicObject> convertEntryDynObjList(DynamicObject[] objs, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject obj : objs) {
            // Rows of all objects are appended in array order; an empty array gives an empty list.
            rows.addAll(obj.getDynamicObjectCollection(entryKey));
        }
        return rows;
    }

    public static DynamicObject buildDynamicObject(String entityNumber) {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /**
     * 按实体的编码规则生成编码
     */
    public static String autoNumber(DynamicObject data, String entityNumber, Object orgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, data, orgId);
    }
}
