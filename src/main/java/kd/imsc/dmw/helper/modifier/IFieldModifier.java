package kd.imsc.dmw.helper.modifier;

import kd.bos.dataentity.Tuple;

/**
 * The first tuple element says whether the field is handled, and the second carries the
 * implementation's value for it.
 */
public interface IFieldModifier<T> {
    /**
     * 是否需要处理字段
     * @param formId 表单ID
     * @param field 字段
     */
    Tuple<Boolean, T> needModify(String formId, String field);
}
