/*
 * Save operation plugin for account conversion rules that registers a ConvAccountSaveValidator
 * built with its no-argument constructor, unlike the enable operation.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.ConvAccountSaveValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 科目转换规则eas -- 保存
 *
 */
public class ConvAccountSaveOp extends AbstractImbdOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConvAccountSaveValidator());
    }

}
