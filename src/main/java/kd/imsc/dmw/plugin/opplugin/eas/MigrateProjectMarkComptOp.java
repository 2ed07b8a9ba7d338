/*
 * Marks EAS migration projects as complete. It loads each project's status and rejects the whole
 * batch if any project is in status "B" or "E", which the error message names as checking or
 * migrating. It then writes status "G" to every project and saves them all through a separate
 * dmw_project_eas save operation.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * EAS标记完成的数据要做合法校验
 * <p>
 * 检查中、数据迁移中状态的数据不允许标记完成
 */
public class MigrateProjectMarkComptOp extends AbstractImbdOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the status field so it is loaded on the entities read in
        // endOperationTransaction.
        e.getFieldKeys().add("projectstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Checks every record before changing any, so one blocked project stops the batch with no
        // status rewritten.
        for (DynamicObject data : dataEntities) {
            String projectStatus = data.getString("projectstatus");
            if ("B".equals(projectStatus) || "E".equals(projectStatus)) {
                throw new KDBizException(
                        ResManager.loadKDString("检查中、迁移中项目不允许标记完成", "", ""));
            }
        }

        for (DynamicObject data : dataEntities) {
            data.set("projectstatus", "G");
        }

        OperationResult result = SaveServiceHelper.saveOperate("dmw_project_eas", dataEntities, OperateOption.create());
        if (result.isSuccess()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Joins all error and validation messages with no separator, so messages "x" and "y"
        // become "xy".
        for (IOperateInfo iOperateInfo : result.getAllErrorOrValidateInfo()) {
            builder.append(iOperateInfo.getMessage());
        }
        throw new KDBizException(builder.toString());
    }
}
