/*
 * Save operation plugin for EAS migration schemes that adds DmwSchemeEasValidator, the same
 * validator the submit operation registers first.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.DmwSchemeEasValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * EAS迁移方案，数据保存校验之前的扩展
 */
public class DmwSchemeEASSaveOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DmwSchemeEasValidator());
    }

}
