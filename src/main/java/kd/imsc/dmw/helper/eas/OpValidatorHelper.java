package kd.imsc.dmw.helper.eas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpValidatorHelper {

    private OpValidatorHelper() {

    }

    /**
     * The stored bills that pass the filter, keyed by primary key so each is seen once; a bill of
     * the batch being validated stands as it is in memory instead of its stored copy.
     */
    public static Collection<DynamicObject> loadWithBatch(String entity, String selectProperties, QFilter qFilter,
        ExtendedDataEntity[] batch) {
        Map<Object, DynamicObject> bills = new HashMap<>(BusinessDataServiceHelper.loadFromCache(entity,
            selectProperties, new QFilter[] {qFilter}, ""));
        for (ExtendedDataEntity dataEntity : batch) {
            bills.replace(dataEntity.getDataEntity().getPkValue(), dataEntity.getDataEntity());
        }
        return bills.values();
    }

    /**
     * 通用的判断分录（mul基础资料）中字段有无重复
     * 
     * @param entryEntries 分录的实体集合
     * @param fieldName 要判断的分录字段
     * @param resourceId 多语资源Id
     * @param tempSentence 多语默认文本模板
     * @return 返回判断结果的错误信息
     */
    public static String judgeEntryDymDup(DynamicObjectCollection entryEntries, String fieldName, String resourceId,
        String tempSentence) {
        // 多选基础资料字段的Id
        List<Object> idList = new ArrayList<>(8);

        // 用于保存第一次出现的行号，以便在检测到重复时使用
        Map<Object, Integer> idRowMap = new HashMap<>(8);
        // 错误信息
        StringBuilder errMsg = new StringBuilder();

        for (int i = 0; i < entryEntries.size(); i++) {
            DynamicObject entry = entryEntries.get(i);
            DynamicObject obj = entry.getDynamicObject(fieldName);
            if (obj != null) {
                // 获取当前选中的 mul基础资料的ID
                Object id = obj.getPkValue();
                // 如果该字段已经在列表中，说明重复
                if (idList.contains(id)) {
                    errMsg.append(ResManager.loadKDString(tempSentence, resourceId, "imsc-dmw-platform",
                        new Object[] {idRowMap.get(id), i + 1})).append('\n');
                } else {
                    // 否则将其添加到列表中
                    idList.add(id);
                    // 记录第一次出现的行号
                    idRowMap.put(id, i + 1);
                }
            }
        }
        return errMsg.toString();
    }

    public static boolean mulDyObjIsEmpty(DynamicObjectCollection mulDy) {
        if (mulDy != null) {
            for (DynamicObject item : mulDy) {
                if (item.get("fbasedataid") != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
