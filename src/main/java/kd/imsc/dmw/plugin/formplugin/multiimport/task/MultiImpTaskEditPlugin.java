/*
 * Form plugin of the import task: a new task opened with a scheme parameter is filled from that
 * scheme, a successful exectask operation starts the import as a background job with a progress
 * page, and closing that page refreshes the task.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.consts.MultiImpConst;
import kd.imsc.dmw.engine.multiimport.MultiImportServiceTaskImpl;
import kd.imsc.dmw.engine.multiimport.helper.ImportServiceManagerHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;

/**
 * 导入任务单据：新任务从方案（自定义参数 scheme）带入导入对象；执行后打开导入进度界面
 */
public class MultiImpTaskEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object schemeId = this.getView().getFormShowParameter().getCustomParam(MultiImpConst.CTRL_SCHEME);
        // Without a scheme parameter the new task stays blank.
        if (schemeId == null) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "dmw_impscheme");
        DynamicObject task = this.getModel().getDataEntity(true);
        // Name, scheme reference, scheme modify time and model tag are copied; the status starts
        // as SAVE, with the current user and time as creator and create time.
        task.set("name", scheme.getString("name"));
        task.set(MultiImpConst.CTRL_SCHEME, scheme);
        task.set(MultiImpConst.CTRL_TASK_SCHEME_MODIFYTIME, scheme.getDate("modifytime"));
        task.set(MultiImpConst.CTRL_TASK_MODELINFO_TAG, scheme.get("modelinfo_tag"));
        task.set(MultiImpConst.CTRL_TASK_IMPSTATUS, MultiImpTaskStatusEnum.SAVE.getStatus());
        task.set(MultiImpConst.CTRL_TASK_CREATOR, UserServiceHelper.getCurrentUserId());
        task.set(MultiImpConst.CTRL_TASK_CREATETIME, new Date());
        // Task entries are built from the scheme directly into the task's entry collection.
        MultiImpSchemeHelper.createEntryByScheme(scheme, task.getDynamicObjectCollection(MultiImpConst.CTRL_ENTRYENTITY));
        // Values were set on the data entity rather than through the model, so the view is
        // refreshed to show them.
        this.getView().updateView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (MultiImpConst.OP_EXECTASK.equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // Runs only after a successful exectask, and the primary key is cast to Long; the task
            // is reloaded by id so the exec params are built from its stored entries.
            long taskId = (Long) this.getModel().getDataEntity().getPkValue();
            DynamicObject task = MultiImpTaskHelper.getTaskById(taskId);
            // The close callback carries exectask as its action id, which closedCallBack matches.
            ImportServiceManagerHelper.buildAndCommitJobFormInfo(this.getView(), taskId, MultiImpConst.APPID_DMW, "dmw_imptask",
                    MultiImportServiceTaskImpl.class.getName(), null,
                    MultiImpTaskHelper.buildExecParams(taskId, task.getDynamicObjectCollection(MultiImpConst.CTRL_ENTRYENTITY)),
                    new CloseCallBack(this, MultiImpConst.OP_EXECTASK));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (MultiImpConst.OP_EXECTASK.equals(e.getActionId())) {
            // Refreshing reloads the task so the form shows its current saved data.
            this.getView().invokeOperation("refresh");
        }
    }
}
