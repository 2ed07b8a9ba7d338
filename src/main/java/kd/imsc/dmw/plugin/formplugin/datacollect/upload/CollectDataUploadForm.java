/*
 * Backs the submission form for collected data. The user picks a reporting organization,
 * optionally limited to filterOrgIdList, and attaches a file to one of two panels chosen by the
 * datatype parameter. Each upload is checked on arrival, against the scheme template or by
 * ExcelDataChecker, and an earlier same-named submission triggers an OK/Cancel confirm whose
 * Cancel removes the file. The upload operation is blocked without a file or when UploadUtil
 * refuses. After it succeeds, the file is attached to the dmw_projectdetail record named by
 * collectId, a new import result entry is saved, and the form closes after refreshing its parent.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * <p>DESC: 数据采集-新增提报 提报表单</p>
 */
public class CollectDataUploadForm extends ImbdDymicTplEditPlugin implements UploadListener,
    BeforeF7SelectListener {

    /**
     * Only one of these two panels is visible at a time, and getAttachmentPanel picks the same
     * one, so reads follow what the user sees.
     */
    private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";
    private static final String SCHEMEATTACHMENT_PANEL_AP = "schemeattachmentpanelap";
    private static final String ORG_FIELD = "orgfield";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getControl(ATTACHMENT_PANEL_AP);
        // Both panels report to this plugin's upload method, so validation runs whichever panel is
        // active.
        attachmentPanel.addUploadListener(this);
        AttachmentPanel schemeAttachmentPanel = getControl(SCHEMEATTACHMENT_PANEL_AP);
        schemeAttachmentPanel.addUploadListener(this);
        BasedataEdit orgEdit = getControl(ORG_FIELD);
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 对提报组织进行过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the orgfield picker is filtered. A null or empty filterOrgIdList leaves the picker
        // unrestricted rather than showing nothing.
        String f7FieldKey = evt.getProperty().getName();
        if (ORG_FIELD.equals(f7FieldKey)) {

            List<Long> filterOrgIdList = (List<Long>) this.getView().getFormShowParameter()
                .getCustomParam("filterOrgIdList");
            if (filterOrgIdList == null || filterOrgIdList.isEmpty()) {
                return;
            }
            QFilter idQfilter = new QFilter("id", "in", filterOrgIdList);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(idQfilter);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When reportorgid is passed, it preselects the organization. afterBindData then locks the
        // field if the parent form is dmw_data_reporting.
        Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportorgid");
        if (Objects.nonNull(reportOrgId)) {
            this.getModel().setValue(ORG_FIELD, reportOrgId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations that are AbstractOperate instances with key upload are validated here,
        // and validParam may cancel them before they run.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if ("upload".equals(opKey)) {
                this.validParam(args);
            }
        }
    }

    /**
     * 普通附件列表和导入方案附件列表切换
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean flag = this.isImpSchemeType();
        this.getView().setVisible(!flag, ATTACHMENT_PANEL_AP);
        this.getView().setVisible(flag, SCHEMEATTACHMENT_PANEL_AP);
        boolean isEnable = !"dmw_data_reporting".equals(
            this.getView().getFormShowParameter().getParentFormId());
        this.getView().setEnable(isEnable, ORG_FIELD);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // A null operation result counts as failure, so the import result entry is written only
        // after a successful upload operation.
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        if (isSuccess && "upload".equals(key)) {
            addImportResultEntry();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded file is examined. Scheme-type forms validate it against the
        // modelinfo_tag of the dmw_impscheme record named by the impscheme parameter; other forms
        // use verifyExcelByStandard. A failed check cancels the upload and returns before the
        // duplicate-name check.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            Map<String, Object> fileInfo = (Map<String, Object>) urls[0];
            String url = (String) fileInfo.get("url");
            if (isImpSchemeType()) {
                long schemeId = CommonUtils.getLongCustomParamValue(this.getView(), "impscheme");
                DynamicObject schemeDynObj = BusinessDataServiceHelper.loadSingle(schemeId,
                    "dmw_impscheme");
                String modelInfo = DynamicObjectUtils.getString(schemeDynObj, "modelinfo_tag");
                BizOperationResult checkResult = MultiImpAttachmentHelper.validateFileBySchemeTpl(
                    url, modelInfo);
                // A failed scheme check with an empty error description does not cancel, so the
                // upload goes on to the name check.
                if (!checkResult.getSuccess() && StringUtils.isNotEmpty(
                    checkResult.getErrorDesc())) {
                    evt.setCancel(true);
                    evt.setCancelMsg(checkResult.getErrorDesc());
                    return;
                }
            } else if (verifyExcelByStandard(evt, url)) {
                return;
            }
            // 同名文件已提报时，提示用户确认是否再次提报
            String name = (String) fileInfo.get("name");
            // The upload is not cancelled here; the confirm is only shown, and confirmCallBack
            // removes the file if the user answers Cancel.
            if (fileHasUpload(name)) {
                showFileHasUploadConfirm();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("fileExistConfirm".equals(key)) {
            // Cancel removes the first attachment of the active panel; OK leaves the attachments
            // as they are.
            if (e.getResult() == MessageBoxResult.Cancel) {
                AttachmentPanel attachmentPanel = this.getAttachmentPanel();
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                attachmentPanel.remove(attachmentData.get(0));
            }
        }
    }


    /**
     * 对上传的excel文件进行校验
     */
    private boolean verifyExcelByStandard(UploadEvent evt, String url) {
        // The temp-cached file is read through a stream that try-with-resources closes, and
        // ExcelDataChecker runs on it. The entity and data-row checks cancel with their own
        // messages. The sensitive-field check then runs in either case, and if it fails, its title
        // and content replace the cancel message. Any exception cancels with the exception message
        // and also shows the general format tip. The returned cancel flag tells upload to stop
        // early.
        TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(url);
        try (InputStream in = content.getInputStream()) {
            ExcelDataChecker excelDataChecker = new ExcelDataChecker(getView(), in);
            excelDataChecker.doCheck();
            if (!excelDataChecker.isRightEntity()) {
                evt.setCancel(true);
                evt.setCancelMsg(ExcelDataChecker.getExcelFormatErrorTips());
            } else if (!excelDataChecker.hasDataRow()) {
                String error = ResManager.loadKDString("未解析到有效数据，请录入数据后再试。",
                    "CollectDataUploadForm_1", "imsc-dmw-platform", new Object[0]);
                evt.setCancel(true);
                evt.setCancelMsg(error);
            }
            // Title and content are read from tipsInfo after validSensitiveFields runs, and absent
            // keys contribute empty text.
            Map<String, String> tipsInfo = new HashMap<>(2);
            if (!excelDataChecker.validSensitiveFields(tipsInfo)) {
                evt.setCancel(true);
                evt.setCancelMsg(tipsInfo.getOrDefault("title", "") + tipsInfo.getOrDefault("content", ""));
            }
        } catch (Exception e) {
            evt.setCancel(true);
            evt.setCancelMsg(e.getMessage());
            getView().showErrorNotification(ExcelDataChecker.getExcelFormatErrorTips());
        }
        return evt.isCancel();
    }

    /**
     * 点击提报之后需要增加一条导入明细记录
     */
    private void addImportResultEntry() {
        // orgfield must hold a value here, because unboxing a null into long throws. A missing
        // project detail stops the method with an error before anything is written.
        long reportOrgId = (long) this.getModel().getValue(ORG_FIELD + "_id");
        DynamicObject projectDetail = getProjectDetail();
        if (projectDetail == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("找不到对应的收集数据处理的数据，请重新打开页面",
                    "CollectDataUploadForm_5", "imsc-dmw-platform", new Object[0]));
            return;
        }
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        Map<String, Object> file = list.get(0);
        String url = (String) file.get("url");

        // The temp file is stored as an attachment of the project detail's file field under
        // dmw_rpt. The id of the first returned attachment fills the new entry's file field.
        List<DynamicObject> attachmentFileList = FileUtils.uploadFileByTempUrl(
            "dmw_projectdetail", projectDetail.getPkValue(), "file", url,
            "dmw_rpt");
        DynamicObjectCollection importResultEntry = projectDetail.getDynamicObjectCollection(
            "importresultentry");
        DynamicObject importResultDy = new DynamicObject(
            importResultEntry.getDynamicObjectType());
        importResultDy.set("reportorgid2", reportOrgId);
        MulBasedataDynamicObjectCollection fileList = CommonUtils.createAttachmentField(
            importResultDy.getDynamicObjectCollection("file").getDynamicObjectType(),
            attachmentFileList.get(0).getLong("id"));
        importResultDy.set("file", fileList);
        importResultDy.set("filename", file.get("name"));
        // A new entry starts with datastatus "1", the current epoch milliseconds and the current
        // user. Its seq is one past the entry count, for example 4 when three entries already
        // exist.
        importResultDy.set("datastatus", "1");
        importResultDy.set("reportdate", System.currentTimeMillis());
        importResultDy.set("reportorid2", UserServiceHelper.getCurrentUserId());
        importResultDy.set("seq", importResultEntry.size() + 1);

        importResultEntry.add(importResultDy);

        // Saving the whole project detail persists the new entry. On failure, each error or
        // validation message is shown on its own line and the form stays open.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
            "dmw_projectdetail",
            new DynamicObject[]{projectDetail}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            StringBuilder errorInfo = new StringBuilder();
            operationResult.getAllErrorOrValidateInfo()
                .forEach(info -> errorInfo.append(info.getMessage()).append('\n'));
            this.getView().showErrorNotification(errorInfo.toString());
        } else {
            //刷新父列表,并关闭打开的上传界面，同时发回父视图的刷新动作
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            // The success tip is placed on the parent view, and sendFormAction sends that view's
            // actions to the client; only then does this form close.
            IFormView parentView = getView().getViewNoPlugin(parentPageId);
            parentView.showSuccessNotification(ResManager.loadKDString("文件上传成功",
                "CollectDataUploadForm_4", "imsc-dmw-platform", new Object[0]));
            getView().sendFormAction(parentView);
            getView().close();

        }


    }

    /**
     * 获取项目detail的单据内容
     *
     * @return DynamicObject
     */
    private DynamicObject getProjectDetail() {
        long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectId");
        return BusinessDataServiceHelper.loadSingle(collectId,
            "dmw_projectdetail");
    }


    /**
     * 计算当前收集任务中同名文件（数据状态不为6）的个数
     */
    private int getFileNameCount(long collectId, String fileName) {
        // The query counts rows with the same collection id and file name whose status is not "6".
        // count(1) yields exactly one row, so rs.next() is called once before reading it.
        Object[] param = new Object[]{new SqlParameter(":fmentryid", -5, collectId),
            new SqlParameter(":ffilename", 12, fileName), new SqlParameter(":fdatastatus", 12, "6")};
        return DB.query(DBRoute.of("imsc"),
            "select count(1) from t_dmw_importresultentry where fmentryid=? and ffilename=? and fdatastatus !=?",
            param, rs -> {
                rs.next();
                return rs.getInt(1);
            });
    }


    /**
     * 判断文件在当前项目中是否已经提报
     *
     * @return 是否已上传文件
     */
    private boolean fileHasUpload(String fileName) {
        // collectId is read the same way as in getProjectDetail, so both refer to the same project
        // detail.
        long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectId");
        return getFileNameCount(collectId, fileName) > 0;
    }


    private void showFileHasUploadConfirm() {
        String msg = ResManager.loadKDString("系统中已存在相同文件名文件，请确认是否提报？",
            "CollectDataUploadForm_2", "imsc-dmw-platform", new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        // The callback id fileExistConfirm routes the user's answer to confirmCallBack in this
        // plugin.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("fileExistConfirm", this);
        this.getView().showConfirm(msg, options, confirmTypes, callBack);
    }

    private void validParam(BeforeDoOperationEventArgs args) {
        AttachmentPanel attachmentPanel = this.getAttachmentPanel();
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // With no attachment in the active panel, the operation is cancelled with a tip. Otherwise
        // UploadUtil.checkCanUpload decides for the selected organization.
        if (attachmentData == null || attachmentData.isEmpty()) {
            args.setCancel(true);
            String tips = ResManager.loadKDString("请先上传文件", "CollectDataUploadForm_3", "imsc-dmw-platform");
            this.getView().showTipNotification(tips);
            args.setCancelMessage(tips);
        } else {
            long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectId");
            long reportOrgId = (long) this.getModel().getValue(ORG_FIELD + "_id");
            boolean canUpload = UploadUtil.checkCanUpload(this.getView(), collectId, reportOrgId);
            if (!canUpload) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 获取当前控件，导入方案导入时使用不同的控件
     *
     * @return AttachmentPanel
     */
    private AttachmentPanel getAttachmentPanel() {
        return this.getControl(
            isImpSchemeType() ? SCHEMEATTACHMENT_PANEL_AP : ATTACHMENT_PANEL_AP);
    }

    /**
     * 判断当前是不是导入方案类型
     *
     * @return 是否导入方案类型
     */
    private boolean isImpSchemeType() {
        // Only datatype "2" selects import-scheme mode. Any other value, including a missing one,
        // uses the ordinary panel and the Excel checks.
        String dataType = CommonUtils.getStringCustomParamValue(this.getView(), "datatype");
        return "2".equals(dataType);
    }
}
