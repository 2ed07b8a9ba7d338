package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.MigrationObjectEasValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 数据迁移对象EAS提交之前的扩展
 *
 */
public class MigrationObjectEASSubmitOp extends AbstractImbdOp {

    /**
     * Uses the same validator as save, and submit adds no checks of its own.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrationObjectEasValidator());
    }
}
