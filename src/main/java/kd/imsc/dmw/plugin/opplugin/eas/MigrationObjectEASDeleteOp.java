package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.MigrationObjectEasDelValidator;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 数据迁移对象EAS删除之前的扩展
 *
 */
public class MigrationObjectEASDeleteOp extends AbstractImbdOp {

    /**
     * Delete has its own validator, separate from the one that save and submit share.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrationObjectEasDelValidator());
    }
}
