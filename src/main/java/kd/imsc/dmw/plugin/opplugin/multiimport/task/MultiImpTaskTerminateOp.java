/*
 * Terminate operation for multi-import tasks. After the transaction it collects the ids of the
 * selected bills, reloads the tasks by those ids, and returns whatever the helper reports from
 * terminating them.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;

public class MultiImpTaskTerminateOp extends AbstractMultiImpTaskBaseOp {

    @Override
    protected OperationResult taskOperation(DynamicObject[] dataEntities) {
        List<Long> pkIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        return MultiImpTaskHelper.terminateTasks(MultiImpTaskHelper.getTaskByIds(pkIds));
    }
}
