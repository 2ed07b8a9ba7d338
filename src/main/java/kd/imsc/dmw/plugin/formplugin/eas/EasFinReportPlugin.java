/*
 * Edit-form plugin for an EAS financial report record that works on the record's attachment panel
 * "attachmentpanelap" through toolbar items. Preview hands the record's primary key to
 * EasFinReportHelper. Download needs exactly one non-temporary attachment; it copies the
 * attachment onto the page, grants download permission on the resulting URL and opens it. Print
 * loads every attachment of the record and passes the list to CommonUtils.downPdfFile. After a
 * successful delete the plugin refreshes the parent view and closes itself, and closing never
 * prompts about unsaved changes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.eas.EasFinReportHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class EasFinReportPlugin extends AbstractImbdBdEditPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners go on "previewreport" and "print", but every case below is reached
        // through the item-click listener on the "tbmain" toolbar.
        this.addClickListeners("previewreport","print");
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getItemKey();

        // The switch is keyed on the toolbar item key, so any item not listed here, such as a
        // delete button, falls to default and is left to the base class and afterDoOperation.
        switch (opKey){
            case "previewreport":
                // getDataEntity(true) loads the full entity so that the primary key is available
                // before the helper is called.
                Object pkValue = getModel().getDataEntity(true).getPkValue();
                EasFinReportHelper.viewAttachment(pkValue, getView());
                break;
            case "downloadreport":
                downLoadReport();
                break;
            case "print":
                printReport();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        // The parent is refreshed and the form is closed only when the delete operation returned a
        // result that reports success; a failed or cancelled delete keeps the form open.
        if("delete".equals(opKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            IFormView parentView = this.getView().getParentView();
            // 刷新父界面
            parentView.invokeOperation("refresh");
            // invokeOperation on the parent only queues the refresh, and sendFormAction pushes it
            // to the client so that the list updates before this form closes.
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Both the close-time check and the model's dirty flag are cleared, so the form closes
        // silently even with unsaved edits.
        e.setCheckDataChange(false);
        getModel().setDataChanged(false);
    }

    private void downLoadReport(){
        AttachmentPanel attachment = getControl("attachmentpanelap");

        final List<Map<String, Object>> attachmentData = attachment.getAttachmentData();
        // 通过模板导出的附件为临时附件，上传的附件不是，filiter出上传的附件
        int size = 0;
        // Attachments exported from a template carry "tempfile" in their url, so counting the
        // entries without it gives the number of uploaded files; for example, one upload plus two
        // exports gives size 1.
        for (Map<String, Object> item : attachmentData) {
            Object tempUrl = item.get("url");
            if (!tempUrl.toString().contains("tempfile")) {
                size ++;
            }
        }
        // Zero uploaded files and two or more are both rejected, so the copy below always works on
        // exactly one candidate.
        if(size != 1){
            this.getView().showTipNotification(ResManager.loadKDString("附件数量不唯一，暂不支持下载。",
                    "EasFinReportPlugin_0", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // 将附件复制到页面上
        Map<String, Object> tempMap = MultiImpAttachmentHelper.copyAttachmentToPage(
                "dmw_fi_report_eas", this.getModel().getDataEntity(true).getPkValue(), "attachmentpanelap",
                "dmw_impscheme", "attachmentpanelap", getView());

        // The helper stores the url as a StringBuilder, so it is converted before it is used as a
        // string.
        String url = ((StringBuilder) tempMap.get("url")).toString();
        // 添加下载权限
        FileUtils.addDownloadPermission(((FormView) getView()).getFormId(),
                url, this.getView().getFormShowParameter().getAppId());

        this.getView().openUrl(url);
    }

    private void printReport(){
        Object pkValue = (Long) getModel().getDataEntity().getPkValue();
        // The final true argument is passed to the attachment service together with the report
        // entity key and the panel key.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", pkValue, "attachmentpanelap",true);

        CommonUtils.downPdfFile(attachments, this.getView());
    }
}
