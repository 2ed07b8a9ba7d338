/*
 * Marks which form-and-field pairs, written as formId.field, are subject to modification.
 * needModify joins its two arguments into that key and reports whether it is listed along with its
 * stored flag, while isModify checks an already joined key.
 */
package kd.imsc.dmw.helper.modifier;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 基础云字段修改器
 */
public class BaseCloudFieldModifier implements IFieldModifier<Boolean> {

    /**
     * Every listed key maps to false, so a listed field yields (true, false) and an unlisted one
     * yields (false, null).
     */
    private static final Map<String, Boolean> modifierFieldMap = new HashMap<>(4);

    static {
        modifierFieldMap.put("bd_material.number", false);
        modifierFieldMap.put("bd_customer.number", false);
        modifierFieldMap.put("bd_supplier.number", false);
        modifierFieldMap.put("ar_finarbill.billno", false);
        modifierFieldMap.put("ar_busbill.billno", false);
        modifierFieldMap.put("cas_recbill.billno", false);
        modifierFieldMap.put("ap_finapbill.billno", false);
        modifierFieldMap.put("ap_busbill.billno", false);
        modifierFieldMap.put("cas_paybill.billno", false);
        modifierFieldMap.put("fa_asset_initcard.number", false);
        modifierFieldMap.put("fa_asset_initcard.billno", false);
    }

    @Override
    public Tuple<Boolean, Boolean> needModify(String formId, String field) {
        // Returns null rather than a tuple when either part is empty.
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(field)) {
            return null;
        }
        // For example, bd_material and number give the key bd_material.number and the result
        // (true, false).
        String key = formId + "." + field;
        Boolean value = modifierFieldMap.get(key);
        return Tuple.create(value != null, value);
    }

    public static boolean isModify(String keyField) {
        if (StringUtils.isEmpty(keyField)) {
            return false;
        }
        return modifierFieldMap.containsKey(keyField);
    }
}
