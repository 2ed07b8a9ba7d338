/*
 * Enable operation plugin for account conversion rules that validates with the same
 * ConvAccountSaveValidator class as saving, but constructed with the "enable" argument.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.ConvAccountSaveValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 科目转换规则eas -- 启用
 *
 */
public class ConvAccountEnableOp extends AbstractImbdOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConvAccountSaveValidator("enable"));
    }
}
