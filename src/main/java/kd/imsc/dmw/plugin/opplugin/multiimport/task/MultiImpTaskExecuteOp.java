/*
 * Execute operation for multi-import tasks. It adds the execute validator and reads a map, cached
 * in the operation options under cache_task_exec_data, from task id strings to string lists. It
 * keeps only the bills whose id is a key of that map, then hands those bills together with the
 * whole map to the helper that runs the tasks.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.plugin.validator.MultiImpTaskExecuteValidator;

public class MultiImpTaskExecuteOp extends AbstractMultiImpTaskBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new MultiImpTaskExecuteValidator());
    }

    @Override
    protected OperationResult taskOperation(DynamicObject[] dataEntities) {
        //recordIds中在的才保持执行
        Map<String, List<String>> recordIds = MultiImpTaskHelper.deserializeOpCacheValue(getOption(), "cache_task_exec_data", Map.class);
        // The list is sized for the case where every bill is kept.
        List<DynamicObject> execData = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String pkValue = dataEntity.getString("id");
            if (!recordIds.containsKey(pkValue)) {
                continue;
            }
            execData.add(dataEntity);
        }
        // A bill without a key in the map is dropped here, so it is never executed even though it
        // was selected.
        return MultiImpTaskHelper.executeTasks(execData.toArray(new DynamicObject[0]), recordIds);
    }
}
