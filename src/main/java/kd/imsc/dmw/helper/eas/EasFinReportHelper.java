/*
 * Previews the report attachment of a dmw_fi_report_eas bill in the given view, or shows a tip
 * when the bill has no attachment.
 */
package kd.imsc.dmw.helper.eas;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * @Description 针对EAS中的财务报表接口做的业务方法
 */
public class EasFinReportHelper {

    public static void viewAttachment(Object pkValue, IFormView view) {
        List<Map<String, Object>> sourceFileList =
            AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", pkValue, "attachmentpanelap");
        if (sourceFileList == null || sourceFileList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该单据无报表附件。", "EasFinReportHelper_0",
                "imsc-dmw-platform", new Object[] {}));
            return;
        }
        // Only the first attachment in the list is previewed.
        view.previewAttachment(sourceFileList.get(0));
    }
}
