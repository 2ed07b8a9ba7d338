// Stand-in for the neighbouring app's validator base, written for this project's callers; not that app itself.
package kd.imsc.imbd.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Hands the operation to the subclass: "save" to save, "delete" to delete, every other key to otherOP.
 */
public abstract class AbstractImbdValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if ("save".equals(operateKey)) {
            save(getDataEntities());
        } else if ("delete".equals(operateKey)) {
            delete(getDataEntities());
        } else {
            otherOP(operateKey, getDataEntities());
        }
    }

    public void save(ExtendedDataEntity[] datas) {
    }

    public void delete(ExtendedDataEntity[] datas) {
    }

    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
    }
}
