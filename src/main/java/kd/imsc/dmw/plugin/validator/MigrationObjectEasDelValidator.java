/*
 * Blocks deletion of an EAS migration object that another migration object lists as a dependency.
 * For each entity being deleted, the code loads the dmw_migration_object_eas records whose
 * easobjectrelys entries point at this entity's primary key. If any are found, it adds a message.
 * preparePropertys adds nothing to the base set.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * EAS迁移对象删除校验器
 * 1、EAS作为其他EAS迁移对象的依赖对象，不允许删除
 */
public class MigrationObjectEasDelValidator extends AbstractImbdValidator {

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            checkRelyMigrateObj(rowDataEntity);
        }
    }

    /**
     * 检查依赖迁移对象，如果存在引用的情况，则不允许删除
     *
     * @param rowDataEntity EAS迁移对象清单
     */
    private void checkRelyMigrateObj(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // 在其余的单据中有依赖该对象的引用，则删除操作无法进行
        Object pkValue = bill.getPkValue();
        // Matches records whose dependency entries include this primary key; one query runs for
        // each entity.
        QFilter qFilter = new QFilter("easobjectrelys.fbasedataid", "=", pkValue);

        DynamicObject[] relyObject = BusinessDataServiceHelper.load("dmw_migration_object_eas",
                "easobjectrelys", qFilter.toArray());
        // 如果有依赖这个对象，那么不允许删除
        if (relyObject != null && relyObject.length > 0) {
            // A single message is added however many records refer to the entity.
            String msg = String.format(ResManager.loadKDString("“EAS迁移对象”的字段“依赖迁移对象”引用了此数据，不能被删除。",
                    "MigrationObjectEasDelValidator_0", "imsc-dmw-platform"));
            addMessage(rowDataEntity, msg);
        }
    }
}
