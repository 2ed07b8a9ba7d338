/*
 * Enable operation plugin for cash flow item conversion rules, validated by the same
 * ConvCashSaveValidator class as saving but constructed with the "enable" argument.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.ConvCashSaveValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 现金流量项目转换规则eas -- 启用
 */
public class ConvCashEnableOp extends AbstractImbdOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConvCashSaveValidator("enable"));
    }

}
