// Stand-in for the platform's import permission plug-in base, written for this project's callers; not the platform itself.
package kd.bos.form.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import standin.OpInfo;

public abstract class ImportPermissionPlugin extends AbstractFormPlugin {

    /** The current user's right to import into the entity; a refusal goes to the param's result. */
    protected boolean validatePermission(ImportPermissionParam param) {
        boolean allowed = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), param.getBizAppId(),
                param.getCurrentEntityId(), param.getPermissionItemId());
        if (!allowed && param.getResult() != null) {
            ValidateResult refusal = new ValidateResult();
            refusal.getAllErrorInfo().add(new OpInfo(ResManager.loadKDString("无“引入”权限，请联系管理员。",
                    "ImportPermissionPlugin_0", "bos-import")));
            param.getResult().setSuccess(false);
            param.getResult().getValidateResult().addValidateResult(refusal);
            param.getResult().getAllErrorOrValidateInfo().addAll(refusal.getAllErrorInfo());
        }
        return allowed;
    }

    /** Shows the refusal. */
    protected void doFailCheckRight(OperationResult result) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            getView().showErrorNotification(info.getMessage());
        }
    }
}
