/*
 * Handles the EAS migration project list toolbar and number hyperlink. New and copy do not use the
 * standard operations: they open the dmw_userguide_eas wizard in a main tab, with the project id
 * and a copy flag for copy. Clicking a number first asks MutexHelper for the modify lock on
 * dmw_project_eas. When the lock is held, showMutexConfirm picks the dialog buttons from the lock
 * owner's user and session, and confirmCallBack reads the lock again to choose edit, forced edit
 * or view. Both paths end in showEASEditForm.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.IFormMutexService;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * @description: 迁移项目EAS列表页插件
 */
public class MigrateProjectEASListPlugin extends ImbdBdTplListPlugin {

    /**
     * Logs IOException failures from getLockInfo before they are rethrown.
     */
    private static final Log log = LogFactory.getLog(MigrateProjectEASListPlugin.class);
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_COPY = "tblcopy";
    private static final String MARK_COMPLETE = "markcomplete";
    /**
     * Operation key shared by the lock request, the lock lookup and the confirm callback payload,
     * so all three resolve the same mutex group.
     */
    private static final String MODIFY = "modify";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two toolbar items reach beforeItemClick through this registration.
        this.addItemClickListeners(new String[]{TBL_NEW, TBL_COPY});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (TBL_NEW.equals(itemKey)) {

            // 新增时打开EAS迁移向导页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dmw_userguide_eas");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            // Cancelling stops the standard new operation from running after the wizard opens.
            evt.setCancel(true);
        } else if (TBL_COPY.equals(itemKey)) {
            // 复制之前检查一下是否选择了多条数据，将不允许多条数据复制
            if (this.getSelectedRows().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据", "MigrateProjectEASListPlugin_6", "imsc-dmw-platform", new Object[0]));
            } else if (this.getSelectedRows().size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "MigrateProjectEASListPlugin_7", "imsc-dmw-platform", new Object[0]));
            } else {
                // 选择一条数据后将id传递给新开页面，点击复制后传递自定义参数，复制状态
                Long projectId = (Long) (this.getSelectedRows().get(0).getPrimaryKeyValue());
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("dmw_userguide_eas");
                parameter.setCustomParam("projectid", projectId);
                // 传递复制的状态
                parameter.setCustomParam("isCopy",Boolean.TRUE);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
            // Cancelled on every copy branch, including the two tip branches, so the standard copy
            // never runs.
            evt.setCancel(true);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the number column gets the lock-aware handling; other hyperlinks keep the default
        // behaviour.
        if (!"number".equals(fieldName)) {
            return;
        }
        // Cancels the default open so the wizard below replaces the standard bill page.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        String pkId = String.valueOf(currentRow.getPrimaryKeyValue());
        // The lock is keyed by the row's primary key, under entity dmw_project_eas and the modify
        // operation.
        MutexLockInfo lockInfo = new MutexLockInfo(pkId, currentRow.getNumber(), null, "dmw_project_eas", MODIFY, true, "default");
        // 使用MutexHelper获取分布式锁
        StringBuilder errMsg = new StringBuilder();
        // On failure require returns false and writes the reason into errMsg, which becomes the
        // confirm dialog's message.
        boolean require = MutexHelper.require(this.getView(), lockInfo, errMsg);
        if (!require) {
            showMutexConfirm(pkId, errMsg);
            return;
        }
        // Getting the lock opens the wizard for editing.
        showEASEditForm(currentRow.getPrimaryKeyValue(), OperationStatus.EDIT);
    }

    /**
     * 展示EAS页面
     *
     * @param id primaryKeyValue
     */
    private void showEASEditForm(Object id, OperationStatus operationStatus) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_userguide_eas");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("projectid", id);
        // The status passed here decides whether the wizard opens for edit or view.
        parameter.setStatus(operationStatus);
        if (this.getView() != null) {
            // 设置页面id，配合切换页签时，用于判断已锁定的单据是否被锁定，
            parameter.setPageId(id + this.getView().getFormShowParameter().getParentPageId());
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (MARK_COMPLETE.equals(operateKey)) {
            // After mark complete succeeds, the list is refreshed to show the changed rows.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Picks dialog buttons from who holds the lock: the same user in the same session opens the
     * editor directly; the same user in another web session gets try later / force kick; anyone
     * else gets cancel / view bill.
     */
    private void showMutexConfirm(String pkId, StringBuilder errMsg) {
        Map<String, String> info = getLockInfo(pkId, "dmw_project_eas", MODIFY);
        String userId = info.get("userid");
        String lockSessionId = info.get("GLOBALSESSION");
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        // The first check compares against getCurrUserId as text, while the next branch uses
        // getUserId; both must match the stored userid for their branch to apply.
        if (StringUtils.equals(userId, String.valueOf(RequestContext.get().getCurrUserId())) &&
                RequestContext.get().getGlobalSessionId().equals(lockSessionId)) {
            //同一个页面加锁
            showEASEditForm(pkId, OperationStatus.EDIT);
            return;
        } else if (StringUtils.equals(userId, RequestContext.get().getUserId()) &&
                !RequestContext.get().getGlobalSessionId().equals(lockSessionId)
                && "web".equals(RequestContext.get().getClient())) {
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("稍后再试", "MigrateProjectEASListPlugin_0", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("强制踢出", "MigrateProjectEASListPlugin_1", "imsc-dmw-platform", new Object[0]));
        } else {
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "MigrateProjectEASListPlugin_2", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看单据", "MigrateProjectEASListPlugin_3", "imsc-dmw-platform", new Object[0]));
        }
        // The callback id routes the button result to confirmCallBack in this plugin.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("lockedConfirm", this);
        Map<String, String> callbackValue = new HashMap<>(4);
        callbackValue.put("operateKey", MODIFY);
        callbackValue.put("entityId", "dmw_project_eas");
        callbackValue.put("pkvalue", pkId);
        // The JSON payload carries the operation, entity and key that confirmCallBack needs to
        // read the same lock again.
        getView().showConfirm(errMsg.toString(), null, MessageBoxOptions.YesNo, null, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(callbackValue));
    }

    /**
     * Reads the owner data of the lock on one record; the keys read from the result are userid and
     * GLOBALSESSION.
     */
    private Map<String, String> getLockInfo(String objectId, String entityKey, String operationKey) {
        Map<String, String> lockInfo = null;
        // try-with-resources closes the DataMutex; an IOException is logged and rethrown as
        // DmwBizException with a localized message.
        try (DataMutex dataMutex = DataMutex.create()) {
            String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);
            lockInfo = dataMutex.getLockInfo(String.valueOf(objectId), groupId, entityKey);
        } catch (IOException e) {
            log.error(e);
            throw new DmwBizException(ResManager.loadKDString("获取互斥锁信息失败", "MigrateProjectEASListPlugin_4", "imsc-dmw-platform", new Object[0]), e);
        }
        return lockInfo;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && "lockedConfirm".equalsIgnoreCase(callBackId)) {
            String callbackValue = messageBoxClosedEvent.getCustomVaule();
            if (StringUtils.isEmpty(callbackValue)) {
                // Without a payload there is no record key, so the standard view operation runs
                // instead.
                this.getView().invokeOperation("view");
                return;
            }
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(callbackValue, Map.class);
            String operationKey = map.get("operateKey");
            String entityId = map.get("entityId");
            String pkValue = map.get("pkvalue");
            // The lock is read again because its owner may have changed while the dialog was open.
            Map<String, String> info = getLockInfo(pkValue, entityId, operationKey);
            String lockSessionId = info.get("GLOBALSESSION");
            String lockUserId = info.get("userid");
            if (RequestContext.get().getUserId().equals(lockUserId)) {
                // Same user and same session: the editor opens read-only.
                if (RequestContext.get().getGlobalSessionId().equals(lockSessionId)) {
                    showEASEditForm(pkValue, OperationStatus.VIEW);
                } else if ("web".equals(RequestContext.get().getClient())) {
                    // Same user, other web session: the old session's lock is cleared, through the
                    // form mutex service if present or MutexHelper's websocket clear otherwise,
                    // then the editor opens for editing.
                    IFormMutexService service = getView().getService(IFormMutexService.class);
                    if (service != null) {
                        service.destoryLockingPage(entityId, pkValue, operationKey, true);
                    } else {
                        MutexHelper.clearErrLockByWebSocket(entityId, pkValue, operationKey);
                    }
                    showEASEditForm(pkValue, OperationStatus.EDIT);
                } else {
                    // Same user on a non-web client, and other users below, get view mode only.
                    showEASEditForm(pkValue, OperationStatus.VIEW);
                }
            } else {
                showEASEditForm(pkValue, OperationStatus.VIEW);
            }
        }
    }

}
