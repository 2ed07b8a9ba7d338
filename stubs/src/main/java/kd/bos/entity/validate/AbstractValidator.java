// Stand-in for the platform's operation validator, written for this project's callers; not the platform itself.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import standin.OpInfo;

/**
 * Runs in the operation pipeline after onAddValidators; any error message stops the operation.
 */
public abstract class AbstractValidator {

    private String entityKey;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();
    private ValidateContext validateContext = new ValidateContext();

    public abstract void validate();

    /** The fields the validator reads (the stand-in loads whole objects anyway). */
    public Set<String> preparePropertys() {
        return new HashSet<>(8);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new OpInfo(message, dataEntity.getDataEntity().getPkValue(), false));
    }

    /** A warning: shown, but the operation goes on. */
    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new OpInfo(message, dataEntity.getDataEntity().getPkValue(), true));
    }

    /** An error about the data entity. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String detail, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OpInfo(title + "\n" + detail, dataEntity.getDataEntity().getPkValue(),
                level == ErrorLevel.Warning));
    }
}
