/*
 * Validates share and unshare operations on schemes: each scheme whose creator id differs from the
 * current user's id gets an error. It also records the operation key during validate, so an
 * operation plugin can read it through operateKey() afterwards.
 */
package kd.imsc.dmw.plugin.validator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 方案共享/私有校验：方案须由本人创建；并记下本次的操作编码供操作插件读取
 */
public class SchemeShareValidator extends AbstractValidator {

    private String operateKey;

    @Override
    public void validate() {
        // Captured before the loop; operateKey() returns null until validate has run.
        operateKey = getOperateKey();
        long userId = RequestContext.get().getCurrUserId();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (dataEntity.getDataEntity().getLong("creator.id") != userId) {
                addErrorMessage(dataEntity, ResManager.loadKDString("共享或取消共享失败，该方案不是由本人创建。", "SchemeShareValidator_0", "imsc-dmw-platform"));
            }
        }
    }

    public String operateKey() {
        return operateKey;
    }
}
