/*
 * Attaches uploaded report files to matching EAS financial reports. When the user clicks btnok,
 * the import starts only if no upload is still pending in the page cache. Each file name in the
 * attachment panel is split into six dot-separated match values and used to look up one
 * dmw_fi_report_eas record. A matched report has its existing attachments replaced by the file,
 * its attachment count saved again, and the parent view refreshed. Files whose names do not split,
 * parse or match are counted as failures, and a summary text goes back to the parent before the
 * form closes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * Uploads report files and attaches each one to the EAS financial report matched by its file name.
 */
public class RptFileUploadEditPlugin extends ImbdDymicTplEditPlugin implements UploadListener {
    private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";
    // File names are the dot-separated values of these fields, followed by the extension
    private static final String[] MATCH_FIELDS = new String[]{"org.number", "number", "reporttype", "reportyear", "reportperiod", "currency.number"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL_AP);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // A non-empty value under this page's upload key means files are still uploading, so
            // the user is told to wait instead of importing a partial list.
            IPageCache cache = getView().getService(IPageCache.class);
            String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
            if (StringUtil.isNotEmpty(uploadingAttJson)) {
                getView().showTipNotification(ResManager.loadKDString("请等待文件上传完成。", "RptFileUploadEditPlugin_4", "imsc-dmw-platform"));
            } else {
                importResult();
            }
        }
    }

    private void importResult() {
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL_AP);
        List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        List<String> errorList = new ArrayList<>(16);
        fileLoop:
        for (Map<String, Object> file : list) {
            String url = (String) file.get("url");
            String name = (String) file.get("name");
            // Example: ORG01.R001.1.2023.12.CNY.xlsx splits into seven parts, which are six match
            // values plus the extension. Any other count, such as a name with an extra dot, is
            // recorded as a failure.
            String[] names = name.split("\\.");
            if (names.length != MATCH_FIELDS.length + 1) {
                errorList.add(name);
                continue;
            }
            // Begins with the filter for all data and adds one equality per field in MATCH_FIELDS
            // order, so names[i] always pairs with MATCH_FIELDS[i].
            QFilter qFilter = QFilterUtils.getAllDataQFilter();
            for (int i = 0; i < MATCH_FIELDS.length; i++) {
                Object value = names[i];
                // Year and period are compared as integers, so "2023" becomes 2023. A non-numeric
                // part such as "Q4" records the file as failed, and the labeled continue moves on
                // to the next file.
                if ("reportyear".equals(MATCH_FIELDS[i])
                        || "reportperiod".equals(MATCH_FIELDS[i])) {
                    try {
                        value = Integer.parseInt((String) value);
                    } catch (NumberFormatException ex) {
                        errorList.add(name);
                        continue fileLoop;
                    }
                }
                qFilter.and(MATCH_FIELDS[i], "=", value);
            }
            DynamicObject rptObj = BusinessDataServiceHelper.loadSingleFromCache("dmw_fi_report_eas", qFilter.toArray());
            // No report matches every value, so the file counts as a failure and nothing is
            // attached.
            if (rptObj == null) {
                errorList.add(name);
                continue;
            }
            // The report's current attachments in attachmentpanelap are removed first, so the new
            // file replaces them rather than being added beside them.
            List<Map<String, Object>> reportFiles = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", rptObj.getPkValue(), "attachmentpanelap");
            for (Map<String, Object> report : reportFiles) {
                Object uid = report.get("uid");
                AttachmentServiceHelper.remove("dmw_fi_report_eas", rptObj.getPkValue(), uid);
            }

            FileUtils.uploadFilePanel("dmw_fi_report_eas", rptObj.getPkValue(), "file", url, "dmw_rpt");
            // Must run after the upload so that the stored attachment count includes the new file.
            updateReport(rptObj.getPkValue());
            // The parent is refreshed once for each matched file, and the action is then sent to
            // the parent's view.
            IFormView parentView = getView().getParentView();
            parentView.invokeOperation("refresh");
            getView().sendFormAction(parentView);
        }
        // Example: 5 files with 2 failures report 3 matched and 2 failed, followed by one line for
        // each failed file name.
        int success = list.size() - errorList.size();
        StringBuilder builder = new StringBuilder();
        String msg1 = ResManager.loadKDString("匹配成功", "RptFileUploadEditPlugin_0", "imsc-dmw-platform");
        String msg2 = ResManager.loadKDString("张报表，匹配失败", "RptFileUploadEditPlugin_1", "imsc-dmw-platform");
        String msg3 = ResManager.loadKDString("张报表", "RptFileUploadEditPlugin_2", "imsc-dmw-platform");
        String msg4 = ResManager.loadKDString("报表匹配失败", "RptFileUploadEditPlugin_3", "imsc-dmw-platform");

        builder.append(msg1).append(success)
                .append(msg2).append(errorList.size())
                .append(msg3).append('\n');
        for (String error : errorList) {
            builder.append(error).append(msg4).append('\n');
        }
        // The summary text is handed to the parent before this form closes.
        getView().returnDataToParent(builder.toString());
        this.getView().close();
    }

    /**
     * Reloads the report by primary key, sets attachnum to the number of attachments now in
     * attachmentpanelap, and saves it.
     */
    private void updateReport(Object pkValue) {
        DynamicObject easFiReport = BusinessDataServiceHelper.loadSingle(pkValue, "dmw_fi_report_eas");
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", pkValue, "attachmentpanelap");
        easFiReport.set("attachnum", sourceFileList.size());
        SaveServiceHelper.save(new DynamicObject[]{easFiReport});
    }

}
