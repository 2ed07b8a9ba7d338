/*
 * Submit operation plugin for EAS migration schemes that registers the save-time
 * DmwSchemeEasValidator plus DmwSchemeSubValidator, so a submitted scheme is checked by both
 * validators.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.DmwSchemeEasValidator;
import kd.imsc.dmw.plugin.validator.DmwSchemeSubValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * EAS迁移方案，提交校验之前的扩展
 *
 */
public class DmwSchemeEASSubmitOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DmwSchemeEasValidator());
        e.addValidator(new DmwSchemeSubValidator());
    }
}
