/*
 * Handles three toolbar items of a report list in beforeItemClick. baritemap1 opens the
 * dmw_rptfileupload form modally, baritemap2 downloads every attachment of the first selected row,
 * and baritemap3 previews that row's first attachment. Both attachment branches read the
 * attachmentpanelap panel of dmw_test123, keyed by the row's primary key, and stop with a tip when
 * no row is selected. registerListener adds the item click listener for baritemap1.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBillListPlugin;

public class DmwRptListPlugin extends AbstractImbdBillListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("baritemap1");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritemap1".equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dmw_rptfileupload");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);

        } else if ("baritemap2".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "DmwRptListPlugin_0", "imsc-dmw-platform", new Object[0]));
                return;
            }
            // When several rows are selected, only the first is used.
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("dmw_test123", primaryKeyValue, "attachmentpanelap");
            // Each attachment's url is downloaded in turn. An empty list downloads nothing and
            // shows no message, unlike baritemap3.
            for (Map<String, Object> map : attachments) {
                String url = (String) map.get("url");
                this.getView().download(url);
            }
        } else if ("baritemap3".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "DmwRptListPlugin_0", "imsc-dmw-platform", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("dmw_test123", primaryKeyValue, "attachmentpanelap");
            // Checked here because get(0) below needs at least one attachment.
            if (attachments.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据没有附件", "DmwRptListPlugin_1", "imsc-dmw-platform", new Object[0]));
                return;
            }
            // Only the first attachment is previewed, even when the row has several.
            String url = (String) attachments.get(0).get("url");
            // previewAttachment receives this map. The same url fills both download keys, and
            // status is fixed to success.
            Map<String, Object> uploadFileMap = new HashMap(16);
            uploadFileMap.put("downloadUrl", url);
            uploadFileMap.put("fileDownloadUrl", url);
            uploadFileMap.put("status", "success");
            uploadFileMap.put("fileName", attachments.get(0).get("name"));
            this.getView().previewAttachment(uploadFileMap);
        }
    }
}
