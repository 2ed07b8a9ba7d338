/*
 * Runs SchemeExportChecker.dataCheck on every scheme in the operation, with one checker shared
 * across the loop. A DmwImptException from the check becomes that scheme's error message, while
 * any other exception propagates and ends validation.
 */
package kd.imsc.dmw.plugin.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.checker.SchemeExportChecker;

/**
 * 方案导出校验：方案须为启用状态且由本人创建
 */
public class SchemeImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        SchemeExportChecker checker = new SchemeExportChecker();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            try {
                checker.dataCheck(dataEntity.getDataEntity());
            } catch (DmwImptException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
