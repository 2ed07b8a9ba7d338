/*
 * Drives the import-scheme detail form. Opening is gated three ways: a permission check, then a
 * check that the scheme still exists, then a check that the current user created it or it is
 * shared. Toolbar clicks check permissions before opening the scheme guide, the task form or the
 * scheme-import dialog. Those forms report back through closedCallBack, which uses the action ids
 * SCHEME_GUIDE_NEW and SCHEME_GUIDE_EDIT to pick the notification. Copying a scheme renames it,
 * copies its attachments and saves it straight away; the export operation hands back file URLs
 * that are made downloadable.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ShowFormHelper;
import kd.imsc.dmw.plugin.formplugin.multiimport.MultiImpBaseSchemeTplEdit;
import kd.imsc.dmw.utils.FileUtils;

public class ImptSchemeFormPlugin extends MultiImpBaseSchemeTplEdit implements UploadListener {

    private final static Log logger = LogFactory.getLog(ImptSchemeFormPlugin.class);
    private static final String ATTACHMENT = "attachmentpanelap";

    /**
     * Action ids for the guide close callbacks, so closedCallBack can tell an add from an edit;
     * the scheme-import dialog reuses SCHEME_GUIDE_NEW.
     */
    private static final String SCHEME_GUIDE_NEW = "scheme_guide_new";
    private static final String SCHEME_GUIDE_EDIT = "scheme_guide_edit";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for uploads on the attachment panel, and sends clicks on the
        // "tbmain" toolbar to itemClick.
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT);
        attachmentPanel.addUploadListener(this);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Runs for every operation, not only new ones, so each FormOperate option carries
        // operateType "new" into the operation.
        operate.getOption().setVariableValue("operateType", "new");
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //check permission
        if (!terminateIfNoPermission(e)) {
            return;
        }

        Object pkId = ((BaseShowParameter) e.getSource()).getPkId();
        // A null primary key means a new scheme is being opened, so there is no stored record to
        // check for existence or ownership.
        if (pkId == null) {
            //new
            return;
        }
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(pkId, "dmw_impscheme");
        if (schemeObj == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("数据已删除。", "ImptSchemeFormPlugin_7", "imsc-dmw-platform"));
            return;
        }

        // Cancels unless the current user created the scheme or its shared field is "1". Example:
        // creator 100, current user 200, shared "0" is cancelled; the same with shared "1" opens.
        if (((Long) schemeObj.getDynamicObject("creator").getPkValue()).longValue() != RequestContext.get().getCurrUserId() && !"1".equals(schemeObj.getString("shared"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你无该数据的访问权限。", "ImptSchemeFormPlugin_8", "imsc-dmw-platform"));
        }
    }

    private boolean terminateIfNoPermission(PreOpenFormEventArgs e) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Checks the current user against the given permission item on dmw_impscheme in app "dmw".
        boolean hasPermResult = PermissionServiceHelper.checkPermission(currUserId, "dmw", "dmw_impscheme", "47150e89000000ac");
        if (!hasPermResult) {
            e.setCancel(true);
            MetaCategory form = MetaCategory.Form;
            // Reads the runtime form metadata only to put the form's localized display name into
            // the denial message.
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("dmw_impscheme", form), form);
            e.setCancelMessage(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "ImptSchemeFormPlugin_9", "imsc-dmw-platform"),
                    formMetadata.getName().getLocaleValue(), ResManager.loadKDString("查询", "ImptSchemeFormPlugin_10", "imsc-dmw-platform")));
            return false;
        }
        return true;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long creatorId = getModel().getDataEntity().getLong("creator.id");
        // Users other than the creator can still open a shared scheme, so this hides every button
        // that edits, saves, audits, disables or shares it.
        if (creatorId != RequestContext.get().getCurrUserId()) {
            //若该方案不是本人创建的，则隐藏以下按钮
            this.getView().setVisible(false, "bar_delete", "bar_save", "bar_modify", "bar_submit", "bar_audit", "bar_disable", "bar_share");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAttachmentVisible();
    }

    private void setAttachmentVisible() {
        // Overwrites the first attachment's "visible" flag string and pushes the whole list back
        // to the client; other entries are left as they are, and nothing happens when there are no
        // attachments.
        AttachmentPanel attachControl = this.getControl(ATTACHMENT);
        List<Map<String, Object>> attachmentData = attachControl.getAttachmentData();
        if (ObjectUtils.isEmpty(attachmentData)) {
            return;
        }
        Map<String, Object> map = attachmentData.get(0);
        String visiblePreview = "0";
        String visibleDownload = "1";
        String visibleRename = "0";
        String visibleDelete = "1";
        // The four flags follow the variable order preview, download, rename, delete, so "0" + "1"
        // + "0" + "1" gives "0101": download and delete on, preview and rename off.
        map.put("visible", visiblePreview + visibleDownload + visibleRename + visibleDelete);

        final IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // Changing the map alone does not reach the page; the list must be sent to the client as
        // the panel's "data" entry property.
        clientViewProxy.setEntryProperty(ATTACHMENT, "data", attachmentData);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        final String operationKey = args.getOperateKey();
        // Share only adds a success notification; a failed share shows nothing here.
        if ("share".equals(operationKey)) {
            boolean success = args.getOperationResult().isSuccess();
            if (success) {
                getView().showSuccessNotification(ResManager.loadKDString("共享成功。", "ImptSchemeFormPlugin_2", "imsc-dmw-platform"));
            }
            return;
        }
        if ("tblexport".equals(operationKey)) {
            // The export operation returns its result in the option variable "e_r" as a JSON array
            // of file URLs. An empty string, null, or an empty array all give the same failure
            // tip.
            if (operate.getOption().containsVariable("e_r")) {
                String result = operate.getOption().getVariableValue("e_r");
                if (StringUtils.isEmpty(result)) {
                    getView().showTipNotification(ResManager.loadKDString("方案导出失败，请连续开发人员查看。", "ImptSchemeFormPlugin_11", "imsc-dmw-platform"));
                    return;
                }
                List<String> resultArray = JSON.parseArray(result, String.class);
                if (resultArray == null || resultArray.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("方案导出失败，请连续开发人员查看。", "ImptSchemeFormPlugin_11", "imsc-dmw-platform"));
                    return;
                }
                // Each URL is first granted download permission for dmw_impscheme in app "dmw" and
                // then downloaded. For example, ["u1","u2"] triggers two downloads.
                for (String url : resultArray) {
                    FileUtils.addDownloadPermission("dmw_impscheme", url, "dmw");
                    getView().download(url);
                }
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        // A new scheme's createorg is taken from the current request's organization.
        this.getModel().setValue("createorg", orgId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag lets the form close as though nothing was edited.
        e.setSkipNoField(true);
        this.getModel().setDataChanged(false);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getOperationKey();

        // All cases share this id of the bound scheme; newone ignores it.
        long id = getModel().getDataEntity().getLong("id");

        // Every case checks its permission first. On failure it shows an error naming the missing
        // right and breaks without opening anything.
        switch (operationKey) {
            case "newone":
                boolean hasPermission = PermissionHelper.hasPermission("dmw_impscheme", "47156aff000000ac");
                if (!hasPermission) {
                    getView().showErrorNotification(ResManager.loadKDString("无“导入方案详情”的“新增”权限，请联系管理员。", "ImptSchemeFormPlugin_12", "imsc-dmw-platform"));
                    break;
                }
                showGuidePage(null, OperationStatus.ADDNEW, operationKey);
                break;
            case "modifyone":
                boolean canModify = PermissionHelper.hasPermission("dmw_impscheme", "4715a0df000000ac");
                if (!canModify) {
                    getView().showErrorNotification(ResManager.loadKDString("无“导入方案详情”的“修改”权限，请联系管理员。", "ImptSchemeFormPlugin_13", "imsc-dmw-platform"));
                    break;
                }
                showGuidePage(id, OperationStatus.EDIT, operationKey);
                break;
            case "createtask":
                // Creating a task is checked against dmw_imptask, not dmw_impscheme, because the
                // task form is what gets opened.
                boolean canCreateTask = PermissionHelper.hasPermission("dmw_imptask", "47156aff000000ac");
                if (!canCreateTask) {
                    getView().showErrorNotification(ResManager.loadKDString("无“导入任务”的“新增”权限，请联系管理员。", "ImptSchemeFormPlugin_14", "imsc-dmw-platform"));
                    break;
                }
                showNewTaskPage(id);
                break;
            case "tblimport":
                boolean canImport = PermissionHelper.hasPermission("dmw_impscheme", "47156aff000000ac");
                if (!canImport) {
                    getView().showErrorNotification(ResManager.loadKDString("无“导入方案详情”的“新增”权限，请联系管理员。", "ImptSchemeFormPlugin_12", "imsc-dmw-platform"));
                    break;
                }
                // The import dialog is opened with the SCHEME_GUIDE_NEW action id, so a true
                // return from it gets the same "added" notification as the add guide.
                CloseCallBack closeCallBack = new CloseCallBack(this, SCHEME_GUIDE_NEW);
                MultiImpSchemeHelper.openMultiImportScheme(this.getView(), closeCallBack);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        // The show parameter's pk id here is the scheme being copied from, used to read its name
        // and attachments.
        Object originId = ((BaseShowParameter) formShowParameter).getPkId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(originId, "dmw_impscheme", "name");
        if (dynamicObject != null) {
            //设置名称
            String name = dynamicObject.getString("name") + "_copy";
            this.getModel().setValue("name", name);
        }
        MultiImpAttachmentHelper.copyAttachmentToPage("dmw_impscheme", originId, ATTACHMENT, "dmw_impscheme", ATTACHMENT, getView());
        getView().updateView(ATTACHMENT);
        // Turns these buttons back on, which beforeBindData may have hidden when the source
        // belonged to someone else.
        this.getView().setVisible(true, "bar_modify", "bar_disable", "bar_share");
        try {
            // The copy is saved as soon as it is built. Any failure is logged and rethrown as a
            // KDBizException with a generic retry message.
            this.getView().invokeOperation("save");
        } catch (Exception ex) {
            logger.error("Scheme save exception : {} ", ex.getMessage());
            throw new KDBizException(ResManager.loadKDString("方案保存失败，请稍后重试。", "ImptSchemeFormPlugin_4", "imsc-dmw-platform"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getReturnData() != null) {
            // The child form returns a Boolean, and only true gives a notification. A false or
            // null return is ignored.
            boolean isSuccess = (boolean) event.getReturnData();
            if (isSuccess) {
                if (SCHEME_GUIDE_NEW.equals(event.getActionId())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString(" 新增成功，请刷新列表界面查看方案。", "ImptSchemeFormPlugin_5", "imsc-dmw-platform"));
                } else if (SCHEME_GUIDE_EDIT.equals(event.getActionId())) {
                    // After an edit, the view is refreshed so it shows the saved guide changes;
                    // after an add, the user is only told to refresh the list.
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString(" 修改成功。", "ImptSchemeFormPlugin_6", "imsc-dmw-platform"));
                }
            }
        }
    }

    private void showNewTaskPage(Long id) {
        if (id == null) {
            return;
        }
        final String enable = getModel().getDataEntity().getString("enable");
        // An enable value of "0" means the scheme is disabled, and no task form is opened for it.
        if ("0".equals(enable)) {
            getView().showMessage(ResManager.loadKDString("数据已禁用，无法创建任务。", "ImptSchemeFormPlugin_3", "imsc-dmw-platform"));
            return;
        }
        getView().showForm(showForm(id));
    }

    private BillShowParameter showForm(Long schemeId) {
        Map<String, Object> params = new HashMap<>(1);
        // The new task form gets the scheme id under the parameter "scheme".
        params.put("scheme", schemeId);
        return ShowFormHelper.showForm("dmw_imptask", null, null,
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, params);
    }


    private void showGuidePage(Long schemeId, OperationStatus option, String operationKey) {
        if (option == null || StringUtils.isEmpty(operationKey)) {
            return;
        }

        getView().showForm(showForm(schemeId, option, operationKey));
    }

    private FormShowParameter showForm(Long schemeId, OperationStatus option, String operationKey) {
        Map<String, Object> params = new HashMap<>(1);
        // A null or zero id is left out, so the guide gets no "s_g_id"; for example, newone passes
        // null. EDIT passes the bound id.
        if (schemeId != null && schemeId != 0) {
            params.put("s_g_id", schemeId);
        }
        CloseCallBack closeCallBack = null;
        // Only ADDNEW and EDIT get a close callback; any other status opens the guide without one,
        // so closedCallBack never hears back.
        if (OperationStatus.ADDNEW == option) {
            closeCallBack = new CloseCallBack(this, SCHEME_GUIDE_NEW);
        }
        if (OperationStatus.EDIT == option) {
            closeCallBack = new CloseCallBack(this, SCHEME_GUIDE_EDIT);
        }
        return ShowFormHelper.showForm("dmw_importschemeguide", closeCallBack,
                ShowType.MainNewTabPage, option, params);
    }

}
