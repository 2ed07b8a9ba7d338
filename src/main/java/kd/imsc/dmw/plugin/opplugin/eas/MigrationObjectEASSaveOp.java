package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.MigrationObjectEasValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * EAS迁移对象，保存之前的扩展；
 *
 */
public class MigrationObjectEASSaveOp extends AbstractImbdOp {

    /**
     * Save and submit register the same validator, so both operations enforce identical rules.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrationObjectEasValidator());
    }
    
}
