/*
 * Enable operation plugin for general item conversion rules, validated by the same
 * ConvGeneralSaveValidator class as saving but constructed with the "enable" argument.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.ConvGeneralSaveValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 常规项目转换规则eas -- 启用
 *
 */
public class ConvGeneralEnableOp extends AbstractImbdOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConvGeneralSaveValidator("enable"));
    }
}
