/*
 * Rejects entity-mapping bills whose entry rows repeat a source number. For each bill in the
 * batch, validate first looks at the operation type: under "save" it skips bills whose enable
 * value is "0", and under any other type it checks every bill. judgeEntryRowDup then walks the
 * entry rows in order and reports each repeat against the first row that used the same number.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 实体对应关系保存验证器
 * 对于主实体的来源实体
 * 1、不能存在重复的行
 */
public class ConvGeneralSaveValidator extends AbstractImbdValidator {

    /**
     * 操作类型
     */
    private final String opType;

    /**
     * 空构造方法，默认为保存操作
     */
    public ConvGeneralSaveValidator(){
        // The default type is "save", so the enable check applies.
        this.opType = "save";
    }

    /**
     * 指定操作类型
     *
     * @param opType 操作类型
     */
    public ConvGeneralSaveValidator(String opType){
        // Any value other than "save" turns off the enable skip, so every bill gets the duplicate
        // check.
        this.opType = opType;
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("entryentity");
        fields.add("org");
        fields.add("entryentity.srcnum");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();
            if ("save".equals(opType)) {
                String enable = bill.getString("enable");
                // 启用状态不为可用，跳过该行
                if ("0".equals(enable)) {
                    continue;
                }
            }
            judgeEntryRowDup(rowDataEntity);
        }
    }

    /**
     * entryentity中不能存在重复行
     *
     * @param rowDataEntity
     */
    private void judgeEntryRowDup(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        // Maps each srcnum to the zero-based index of its first occurrence.
        Map<String, Integer> numRowMap = new HashMap<>(8);
        for (int i = 0; i < entryEntries.size(); i++) {
            DynamicObject entry = entryEntries.get(i);
            String number = entry.getString("srcnum");
            // Example: the same srcnum at indexes 0 and 2 gives one error naming row 1 and row 3.
            if (numRowMap.containsKey(number)) {

                // Both indexes are shifted by one so the message shows 1-based row numbers.
                addErrorMessage(rowDataEntity, ResManager.loadKDString("该单据中源对象编码第%1$s行与第%2$s行数据重复，请复核数据。",
                        "ConvGeneralMapPlugin_0", "imsc-dmw-platform", numRowMap.get(number) + 1, String.valueOf(i + 1)));
            } else {
                // Only the first occurrence is stored, so three equal rows give two errors, both
                // pointing back at the first row.
                numRowMap.put(number, i);
            }
        }
    }

    /**
     * 获取eas目标组织
     *
     * @param easOrges 集合
     * @return 目标组织id-名称字典
     */
    private Map<Object, String> getEasOrges(DynamicObjectCollection easOrges) {
        // Builds a primary key to name map from a collection of base-data rows, skipping rows
        // whose fbasedataid is null; a repeated key keeps the last name.
        Map<Object, String> orgMap = new HashMap<>(8);
        for (DynamicObject item : easOrges) {
            DynamicObject easOrg = item.getDynamicObject("fbasedataid");
            if (easOrg != null) {
                orgMap.put(easOrg.getPkValue(), easOrg.getString("name"));
            }
        }
        return orgMap;
    }
}
