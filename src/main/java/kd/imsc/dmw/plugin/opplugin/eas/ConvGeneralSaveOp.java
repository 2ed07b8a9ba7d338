/*
 * Save operation plugin for general item conversion rules that registers a
 * ConvGeneralSaveValidator using its no-argument constructor before the save runs.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.ConvGeneralSaveValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 常规项目转换规则eas -- 保存
 *
 */
public class ConvGeneralSaveOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConvGeneralSaveValidator());
    }

}
