/*
 * Save operation for multi-import task bills; its only addition is the save validator, which
 * checks each bill before the save goes ahead.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.task;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.MultiImpTaskSaveValidator;

public class MultiImpTaskSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new MultiImpTaskSaveValidator());
    }
}
