/*
 * Requires each migration scheme in the batch to hold at least one tree-entry row with a migration
 * object filled in. For each scheme, checkMigrateObjEntry reads treeentryentity and calls
 * tipMessage when the collection is empty, or when every row's migrateobject is null.
 * preparePropertys names the tree entry and its object field so that they are loaded.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 方案中的新建、复制、保存、提交需要验证
 * 1、方案中至少一条EAS迁移对象
 */
public class DmwSchemeEasValidator extends AbstractImbdValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("treeentryentity");
        fields.add("treeentryentity.migrateobject");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            checkMigrateObjEntry(rowDataEntity);
        }
    }

    /**
     * 检查迁移对象，EAS迁移对象
     *
     * @param rowDataEntity 方案对象
     */
    private void checkMigrateObjEntry(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        // An empty collection returns early after the message, so the row filter never runs on it.
        if (CollectionUtils.isEmpty(entries)) {
            tipMessage(rowDataEntity);
            return;
        }

        // EAS列表过滤一下为空的行，防止只添加了行但是没有录入EAS迁移对象
        List<DynamicObject> migObj = entries.stream().
                filter(n -> n.getDynamicObject("migrateobject") != null).collect(Collectors.toList());
        // Example: three added rows with no object chosen filter down to an empty list, so the
        // scheme still gets exactly one message.
        if (CollectionUtils.isEmpty(migObj)) {
            tipMessage(rowDataEntity);
        }
    }

    /**
     * 验证提示信息
     *
     * @param rowDataEntity 方案对象
     */
    private void tipMessage(ExtendedDataEntity rowDataEntity) {
        String msg = ResManager.loadKDString("一个方案必须有至少一个迁移对象。",
                "DmwSchemeEasValidator_0", "imsc-dmw-platform");
        // Both failure paths share this text, and each scheme gets it at most once.
        addMessage(rowDataEntity, msg);
    }
}
