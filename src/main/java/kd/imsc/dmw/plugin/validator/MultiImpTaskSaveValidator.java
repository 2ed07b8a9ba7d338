/*
 * Validates saving an import task: any task whose entryentity collection has no rows gets an
 * error, so a task cannot be saved without at least one import object.
 */
package kd.imsc.dmw.plugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存任务校验：任务至少有一个导入对象
 */
public class MultiImpTaskSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extended : getDataEntities()) {
            if (extended.getDataEntity().getDynamicObjectCollection("entryentity").isEmpty()) {
                addErrorMessage(extended, ResManager.loadKDString("任务没有导入对象，请选择有导入对象的方案。", "MultiImpTaskSaveValidator_0", "imsc-dmw-platform"));
            }
        }
    }
}
