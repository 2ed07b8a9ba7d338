/*
 * Drives the import-scheme list. The rows are limited to schemes the current user created or that
 * are shared. Export is limited to one selected row, and the file URLs the export returns are
 * downloaded. Import setup and the new-scheme guide open only after the add permission is checked.
 * A task is created from exactly one enabled scheme, and the cloud scheme list opens as a modal
 * window. Each form is opened with a close callback whose action id lets closedCallBack decide
 * whether to refresh the list.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ShowFormHelper;
import kd.imsc.dmw.utils.FileUtils;

/**
 * <p>Title:ImptSchemeListPlugin</p>
 * <p>Description: 导入方案列表界面处理类</p>
 *
 */
public class ImptSchemeListPlugin extends AbstractListPlugin {
    /**
     * 新建导入方案配置向导页面
     */
    private static final String SCHEME_GUIDE = "scheme_guide";
    /**
     * 更多设置界面
     */
    private static final String SCHEME_IMPORT = "scheme_import";
    /**
     * 云市场基础数据表单
     */
    private static final String CLOUD_SCHEME_LIST = "dmw_cloudschemelist";
    /**
     * 云方案列表关闭回调标识
     */
    private static final String CLOUD_SCHEME = "cloud_scheme";

    /**
     * 只显示当前用户创建或已共享的方案
     *
     * @param e
     *            SetFilterEvent 过滤事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The condition creator = current user OR shared = "1" is added as a custom filter
        // alongside the filters set by the base class.
        super.setFilter(e);
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        filter.or("shared", "=", "1");
        e.addCustomQFilter(filter);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only delegates to the base class; no controls are registered here.
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // An export with more than one selected row is cancelled before it runs. Zero or one row
        // goes through.
        if ("tblexport".equals(operateKey)) {
            ListSelectedRowCollection rowCollection = operate.getListSelectedData();
            int size = rowCollection.size();
            if (size > 1) {
                args.setCancel(true);
                this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("暂不支持多个方案导出，请选择一个方案执行导出。", "ImptSchemeListPlugin_0",
                                    "imsc-dmw-platform", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Share and unshare refresh the list on overall success and show a message. They refresh
        // again when any primary key succeeded, so a partly successful batch still updates the
        // list.
        if ("share".equals(operateKey) || "private".equals(operateKey)) {
            // 操作是否成功
            boolean success = args.getOperationResult()
                                  .isSuccess();
            BillList billList = (BillList) this.getView()
                                              .getControl("billlistap");
            if (success) {
                // 刷新列表
                billList.refresh();
                this.getView()
                    .showSuccessNotification("share".equals(operateKey)
                            ? ResManager.loadKDString("共享成功", "ImptSchemeListPlugin_1", "imsc-dmw-platform", new Object[0])
                            : ResManager.loadKDString("取消共享成功", "ImptSchemeListPlugin_4", "imsc-dmw-platform", new Object[0]));
            }
            List<Object> successPkIds = args.getOperationResult()
                                            .getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                // 刷新列表
                billList.refresh();
            }
        } else if ("newone".equals(operateKey)) {
            // The new-scheme operation hides the default result message.
            args.getOperationResult()
                .setShowMessage(false);
            return;
        } else if ("tblexport".equals(operateKey) && operate.getOption()
                                                           .containsVariable("e_r")) {
            // The export result is read from the option variable e_r as a JSON array of URL
            // strings. An empty string or an empty array counts as a failed export.
            String result = operate.getOption()
                                   .getVariableValue("e_r");
            if (StringUtils.isEmpty(result)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("方案导出失败，请联系开发人员查看。",
                            "ImptSchemeListPlugin_2", "imsc-dmw-platform", new Object[0]));
                return;
            }
            List<String> resultArray = JSON.parseArray(result, String.class);
            if (resultArray == null || resultArray.isEmpty()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("方案导出失败，请联系开发人员查看。",
                            "ImptSchemeListPlugin_2", "imsc-dmw-platform", new Object[0]));
                return;
            }
            for (String url : resultArray) {
                // Each URL is first registered for download under this list's form id and app id,
                // then sent to the browser.
                FileUtils.addDownloadPermission(((ListView) this.getView()).getBillFormId(), url,
                        this.getView()
                            .getFormShowParameter()
                            .getServiceAppId());
                this.getView()
                    .download(url);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // 导入方案，导入配置设置界面
        if ("tblimport".equals(operationKey)) {
            boolean hasPermission = PermissionHelper.hasPermission("dmw_impscheme", "47156aff000000ac");
            if (!hasPermission) {
                this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("无“导入方案详情”的“新增”权限，请联系管理员。", "ImptSchemeListPlugin_6",
                                    "imsc-dmw-platform", new Object[0]));
                return;
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, ImptSchemeListPlugin.SCHEME_IMPORT);
            MultiImpSchemeHelper.openMultiImportScheme(this.getView(), closeCallBack);
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // The selected rows are read for every key, but only createtask uses them.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if ("createtask".equals(operationKey)) {
            // 创建按钮事件定义
            this.createTask(selectedRows);
            return;
        }

        if ("newone".equals(operationKey)) {
            boolean hasPermission = PermissionHelper.hasPermission("dmw_impscheme", "47156aff000000ac");
            if (!hasPermission) {
                this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("无“导入方案详情”的“新增”权限，请联系管理员。", "ImptSchemeListPlugin_6",
                                    "imsc-dmw-platform", new Object[0]));
                return;
            }
            // The guide opens in add-new mode with the button key and no scheme id.
            showGuidePage(OperationStatus.ADDNEW, operationKey, null);
        } else if ("opencloudscheme".equals(operationKey)) {
            openCloudScheme();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // After the guide or import setup closes, the list refreshes only when the return data is
        // Boolean true. A non-null value that is not a Boolean would throw ClassCastException on
        // the cast. Closing the cloud list always refreshes.
        if (ImptSchemeListPlugin.SCHEME_GUIDE.equals(event.getActionId()) || ImptSchemeListPlugin.SCHEME_IMPORT.equals(
                event.getActionId())) {
            if (event.getReturnData() == null || !(Boolean) event.getReturnData()) {
                return;
            }
            this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString(" 保存成功。", "ImptSchemeListPlugin_3", "imsc-dmw-platform", new Object[0]));
            // 通过“刷新”操作刷新列表
            this.getView()
                .invokeOperation("refresh");
        } else if (ImptSchemeListPlugin.CLOUD_SCHEME.equals(event.getActionId())) {
            // 通过“刷新”操作刷新列表
            this.getView()
                .invokeOperation("refresh");
        }
    }

    /**
     * 创建任务事件定义
     *
     * @param selectedRows 获取导入方案列表的选择行
     */
    private void createTask(ListSelectedRowCollection selectedRows) {
        // A null selection does nothing. The checks run in this order: empty selection, task add
        // permission, more than one row, then disabled scheme.
        if (selectedRows != null) {
            if (selectedRows.size() == 0) {
                this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "ImptSchemeListPlugin_8", "imsc-dmw-platform", new Object[0]));
                return;
            }
            boolean hasPermission = PermissionHelper.hasPermission("dmw_imptask", "47156aff000000ac");
            if (!hasPermission) {
                this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("无“导入任务”的“新增”权限，请联系管理员。", "ImptSchemeListPlugin_7",
                                    "imsc-dmw-platform", new Object[0]));
                return;
            }
            if (selectedRows.size() > 1) {
                getView().showMessage(ResManager.loadKDString("只能选择一条方案创建任务。", "ImptSchemeListPlugin_4",
                        "imsc-dmw-platform", new Object[0]));
                return;
            }
            // The primary key is cast to Long, and only the enable field is loaded.
            Long primaryKeyValue = (Long) selectedRows.get(0)
                                                      .getPrimaryKeyValue();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "dmw_impscheme",
                    "enable");
            String enable = data.getString("enable");
            // An enable value of "0" blocks task creation, as the message says.
            if ("0".equals(enable)) {
                this.getView()
                    .showMessage(ResManager.loadKDString("数据已禁用，无法创建任务。", "ImptSchemeListPlugin_5",
                            "imsc-dmw-platform", new Object[0]));
                return;
            }
            // 显示任务新增页面
            showNewTaskPage(primaryKeyValue);
        }
    }

    /**
     * 打开快捷任务新增界面
     *
     * @param id
     *            导入方案ID
     */
    private void showNewTaskPage(Long id) {
        // A null scheme id opens nothing.
        if (id == null) {
            return;
        }
        getView().showForm(showForm(id));
    }

    /**
     * 显示对应的表单
     *
     * @param schemeId
     *            导入方案ID
     */
    private BillShowParameter showForm(Long schemeId) {
        // 设置表单参数
        Map<String, Object> params = new HashMap<String, Object>(1);
        // 导入方案ID
        params.put("scheme", schemeId);
        // The task form opens in add-new mode in a new main tab with the scheme id as a parameter.
        // No close callback is set, so closing it does not refresh the list.
        return ShowFormHelper.showForm("dmw_imptask", null, null, ShowType.MainNewTabPage,
                OperationStatus.ADDNEW, params);
    }

    /**
     * 显示对应的表单
     *
     * @param option
     *            表单操作
     * @param operationKey
     *            调用方按钮标识
     * @param schemeId
     *            导入方案ID，可为空
     */
    private void showGuidePage(OperationStatus option, String operationKey, Long schemeId) {
        // A null status or empty button key opens nothing.
        if (option == null || StringUtils.isEmpty(operationKey)) {
            return;
        }
        getView().showForm(showForm(option, operationKey, schemeId, ImptSchemeListPlugin.SCHEME_GUIDE));
    }

    /**
     * 显示对应的表单
     *
     * @param option
     *            表单操作
     * @param operationKey
     *            调用方按钮标识，为空时不传入
     * @param schemeId
     *            导入方案ID，为空时不传入
     * @param formPage
     *            页面标识
     * @return FormShowParameter 表单显示参数
     */
    private FormShowParameter showForm(OperationStatus option, String operationKey, Long schemeId,
            String formPage) {
        // 设置表单参数
        Map<String, Object> params = new HashMap<String, Object>(1);
        // The button key is sent as "option" and the scheme id as "s_g_id", each only when
        // present.
        if (!StringUtils.isEmpty(operationKey)) {
            params.put("option", operationKey);
        }
        if (schemeId != null) {
            // 导入方案ID
            params.put("s_g_id", schemeId);
        }
        // The callback's action id is the page key, so closedCallBack can tell which form closed.
        CloseCallBack closeCallBack = new CloseCallBack(this, formPage);
        return ShowFormHelper.showForm("dmw_importschemeguide", closeCallBack,
                ShowType.MainNewTabPage, option, params);
    }

    /**
     * 打开模板页面
     */
    private void openCloudScheme() {
        // The cloud scheme list opens modally with the CLOUD_SCHEME callback, which refreshes this
        // list when it closes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(ImptSchemeListPlugin.CLOUD_SCHEME_LIST);
        // 以模态窗口打开
        formShowParameter.getOpenStyle()
                         .setShowType(ShowType.Modal);
        // 关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ImptSchemeListPlugin.CLOUD_SCHEME));
        // 打开云方案列表
        this.getView()
            .showForm(formShowParameter);
    }

}
