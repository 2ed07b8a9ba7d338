/*
 * Guards and launches the task-assignment step from the project list. beforeDoOperation cancels
 * the taskassign operation unless exactly one row is selected. Once that operation succeeds,
 * afterDoOperation hands its successful primary keys to ProjectAuthFormUtil to open the assignment
 * form.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 简要描述:数据提报项目列表插件
 */
public class ProjectAllList extends ImbdBdTplListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        // 获取操作标识
        String key = operate.getOperateKey();
        // 显示数据提报填报任务分配界面 按钮
        if ("taskassign".equals(key)) {
            // 获取选中的记录ID
            Object[] ids = getSelectIds();
            // A selection of zero rows fails this check, as does a selection of several.
            // Cancelling stops the operation, so the success branch in afterDoOperation never runs
            // for it.
            if (ids.length != 1) {
                getView().showTipNotification(
                    // 仅允许选择一条记录操作。
                    ResManager.loadKDString("仅允许选择一条记录操作。", "ProjectAllList_0", "imsc-dmw-platform"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // A missing operation result counts as failure, so the assignment form opens only when
        // taskassign reports success.
        boolean isSuccess = (e.getOperationResult() != null) && e.getOperationResult().isSuccess();
        // 显示数据提报填报任务分配界面
        if (isSuccess && "taskassign".equals(key)) {
            // 按项目id显示数据提报填报任务分配
            ProjectAuthFormUtil.showProjectAuthByProjectId(getView(), this, e.getOperationResult().getSuccessPkIds());
        }
    }
}
