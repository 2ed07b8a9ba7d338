package kd.imsc.dmw.plugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 方案共享/私有校验，并记下本次的操作编码供操作插件读取
 */
public class SchemeShareValidator extends AbstractValidator {

    private String operateKey;

    @Override
    public void validate() {
        operateKey = getOperateKey();
    }

    public String operateKey() {
        return operateKey;
    }
}
