/*
 * Serves the EAS financial report list dmw_fi_report_eas, whose files live in the
 * attachmentpanelap panel. A row-packaging listener registered in initialize enables the
 * viewreport operation only for rows with exactly one attachment, and beforeDoOperation passes
 * that row's key to EasFinReportHelper.viewAttachment. Toolbar items open one record in a new tab,
 * open an upload form whose close callback reports its return text, download each attachment,
 * print through CommonUtils.downPdfFile, or export named .xlsx files, zipped in memory when more
 * than one record is selected. Each url this class passes to download is first granted permission
 * for this list's bill form and app.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasFinReportHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * EAS 财务报表列表插件
 */
public class EasFinReportListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(EasFinReportListPlugin.class);
    /**
     * 导入页面关闭回调标识
     */
    private static final String PAGE_CLOSE = "EASFIN_REPORT";

    @Override
    public void initialize() {
        super.initialize();
        // 获取BillList控件
        BillList billlist = (BillList) this.getView().getControl("billlistap");
        // 单据列表数据包监听器（单据列表行绘制事件参数）
        billlist.addPackageDataListener((pkEvent) -> {
            int attachNum = (int) pkEvent.getRowData().get("attachnum");
            if (pkEvent.getSource() instanceof ListOperationColumnDesc
                    && "opcolumn"
                    .equalsIgnoreCase(((ListOperationColumnDesc) pkEvent.getSource()).getKey()) ) {
                List<OperationColItem> operationColItems =  (List) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // viewreport is locked when the row has 0 attachments or more than 1. For
                    // example, attachnum 2 locks it and attachnum 1 unlocks it. Every other
                    // operation item is explicitly unlocked.
                    if ("viewreport".equalsIgnoreCase(operationColItem.getOperationKey())
                            && (attachNum > 1 || attachNum == 0)) {
                        operationColItem.setLocked(true);
                    } else {
                        operationColItem.setLocked(false);
                    }
                }
            }
        });

        super.initialize();
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("viewdoc".equals(itemKey)) {
            this.viewDocument();
        } else if ("batch_import".equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dmw_rptfileupload");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback carries PAGE_CLOSE so that closedCallBack can tell when this
            // upload form closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_CLOSE));
            this.getView().showForm(showParameter);
        } else if ("batch_export".equals(itemKey)) {
            this.batchExport();
        } else if ("batch_exportzip".equals(itemKey)) {
            this.batchExportZip();
        } else if ("batch_print".equals(itemKey)) {
            // One call loads the attachments of all selected ids, grouped per record, and each
            // group goes to downPdfFile on its own.
            Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", ids, "attachmentpanelap", true);
            for (Map.Entry<String, List<Map<String, Object>>> map : attachments.entrySet()) {
                List<Map<String, Object>> value = map.getValue();
                CommonUtils.downPdfFile(value, this.getView());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("viewreport".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            // The key comes from the list's current selected row info, not from the operation
            // event.
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            Object pkValue = selectedRow.getPrimaryKeyValue();
            EasFinReportHelper.viewAttachment(pkValue , this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取页面标识，判断是哪个页面关闭
        String closeActionId = closedCallBackEvent.getActionId();
        // 判断页面标识
        if (PAGE_CLOSE.equals(closeActionId)) {
            // 获取返回值
            Object returnData = closedCallBackEvent.getReturnData();
            // No tip appears when the upload form closes without returning data.
            if (returnData != null) {
                // 弹出提示
                this.getView().showTipNotification(returnData.toString());
            }
        }
    }



    /**
     * 批量下载所选单据的全部附件
     */
    private void batchExport() {
        // Downloads each attachment of each selected record as its own file under its stored url,
        // without renaming, after adding download permission for that url.
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments
                ("dmw_fi_report_eas", ids, "attachmentpanelap", true);
        for (Map.Entry<String, List<Map<String, Object>>> map : attachments.entrySet()) {
            List<Map<String, Object>> value = map.getValue();
            for (Map<String, Object> valuemap : value) {
                String url = (String) valuemap.get("url");
                FileUtils.addDownloadPermission(((ListView) this.getView()).getBillFormId(), url,this.getView().getFormShowParameter().getAppId());
                getView().download(url);
            }
        }
    }


    /**
     * 将所选单据的附件打包为zip下载，只选一条数据时直接下载
     */
    private void batchExportZip() {
        // The name fields for all selected ids are loaded once and keyed by primary key. They feed
        // getDownFileName for each record.
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> reportEasMap = BusinessDataServiceHelper.loadFromCache("dmw_fi_report_eas",
                "org.name,reporttime,number,name", qFilter.toArray());
        // A single selection goes to singleDataDown and yields separate files instead of a zip.
        if(ids.length == 1) {
            singleDataDown(ids, reportEasMap);
            return;
        }

        //创建压缩后的zip包
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        //创建ZipOutputStream
        try (ZipOutputStream zos = new ZipOutputStream(zipBytes);) {
            //下载路径
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments
                    ("dmw_fi_report_eas", ids, "attachmentpanelap", true);
            // Attachments come back grouped by record key as a string. Every file of every record
            // is written into the in-memory zip, so the whole archive is held in memory.
            for (Map.Entry<String, List<Map<String, Object>>> map : attachments.entrySet()) {
                // Parsed to Long to look up the record loaded above by its primary key.
                Long key = Long.parseLong(map.getKey());
                DynamicObject repdata = reportEasMap.get(key);
                // Built once per record, so all of its files share one base name and timestamp.
                StringBuilder builder = this.getDownFileName(repdata);
                List<Map<String, Object>> value = map.getValue();
                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> valuemap = value.get(i);
                    String url = (String) valuemap.get("url");
                    String relativeUrl = (String) valuemap.get("relativeUrl");
                    FileUtils.addDownloadPermission(((ListView) this.getView()).getBillFormId(), url,this.getView().getFormShowParameter().getAppId());
                    String filename = builder.toString();
                    // Files after the first get an index suffix: base X gives X.xlsx, X(1).xlsx,
                    // X(2).xlsx. The extension is always .xlsx, whatever the attachment type.
                    if (i > 0) {
                        filename = filename +"(" + i +")";
                    }
                    filename = filename + ".xlsx";
                    // Content is read through relativeUrl, while the permission above is granted
                    // on the full url.
                    toZip(relativeUrl, zos, filename);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or zipping, including a repeated entry name, ends the
            // export with this localized message and no download.
            String msg = ResManager.loadKDString("批量导出执行失败：","EasFinReportListPlugin_3","imsc-dmw-platform");
            logger.error(msg, e);
            throw new DmwBizException(msg, e);
        }

        //下载zip包
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String currTimeFormat = DateUtils.getCurrTimeFormat("yyyyMMddHHmmss");
        String tempName = ResManager.loadKDString("财务报表","EasFinReportListPlugin_2","imsc-dmw-platform");
        String filename = tempName+ currTimeFormat;

        // zipBytes is read only here, after the try block has closed zos and so written the
        // archive's closing records. Reading it inside the block would give an incomplete zip. The
        // name is the localized prefix plus a yyyyMMddHHmmss timestamp.
        String zipUrl = cache.saveAsUrl(filename + ".zip", zipBytes.toByteArray(),  5000);
        FileUtils.addDownloadPermission(((ListView) this.getView()).getBillFormId(), zipUrl,this.getView().getFormShowParameter().getAppId());
        getView().download(zipUrl);
    }

    /**
     * 下载一条数据直接下载excel,下载多条使用zip压缩包下载
     */
    private void singleDataDown(Object[] ids, Map<Object, DynamicObject> reportEasMap) {
        // Fetches the one record's attachments. Each one is copied into memory from the attachment
        // file service, stored in the temp file cache under its numbered .xlsx name, granted
        // permission and downloaded separately.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments
                ("dmw_fi_report_eas", ids[0], "attachmentpanelap", true);
        // Looks up the name fields using ids[0] directly as the map key.
        DynamicObject dyo = reportEasMap.get(ids[0]);

        StringBuilder builder = this.getDownFileName(dyo);
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> map = attachments.get(i);
            String relativeUrl = (String) map.get("relativeUrl");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream, null);
            String filename = builder.toString();
            if (i > 0) {
                filename = filename +"(" + i +")";
            }
            filename = filename + ".xlsx";
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileUrl = cache.saveAsUrl(filename, outputStream.toByteArray(),  5000);
            FileUtils.addDownloadPermission(((ListView) this.getView()).getBillFormId(), fileUrl,this.getView().getFormShowParameter().getAppId());
            getView().download(fileUrl);
        }
    }

    /**
     * 获取下载文件名称
     */
    private StringBuilder getDownFileName(DynamicObject repdata) {
        //获取财务组织-财务报表名称
        StringBuilder builder = new StringBuilder();
        // Joins org name, report time, number and name, each with a trailing dash only when
        // non-empty, then appends the current yyyyMMddHHmmss time. For example, org East, empty
        // report time, number R01 and name Q give East-R01-Q- followed by the 14 timestamp digits.
        builder.append(getDynString(repdata, "org.name"))
                .append(getDynString(repdata, "reporttime"))
                .append(getDynString(repdata, "number"))
                .append(getDynString(repdata, "name"));
        String currTimeFormat = DateUtils.getCurrTimeFormat("yyyyMMddHHmmss");
        builder.append(currTimeFormat);
        return builder;
    }


    /**
     * 使用zip进行压缩
     * @throws IOException 读取附件或写入压缩包失败时
     */
    public static void toZip(String url, ZipOutputStream zos,String filename) throws IOException {
        //附件输出流
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            //压缩条目不是具体独立的文件，而是压缩包文件列表中的列表项，称为条目，就像索引项一样
            //如果（B/b.txt）文件需要放在子目录下；则下行改为 new ZipEntry("b" + File.separator + "b.txt")
            zos.putNextEntry(new ZipEntry(filename));
            // Adds one entry named filename, copies the stream in 1024-byte chunks until read
            // returns -1, then closes the entry. The input stream is closed by try-with-resources.
            // ZipOutputStream throws ZipException if filename repeats an earlier entry name in the
            // same archive.
            int n = 0;
            byte[] buf = new byte[1024];
            while ((n = inputStream.read(buf)) != -1) {
                zos.write(buf, 0, n);
            }
            //关闭Zip Entry
            zos.closeEntry();
        }
    }


    /**
     * Returns the value with a dash appended, or an empty string when StringUtil.isEmpty judges it
     * empty, so a missing field leaves no stray dash.
     */
    private String getDynString(DynamicObject obj,String key){
        String value = obj.getString(key);
        if (StringUtil.isEmpty(value)) {
            return "";
        }
        return value + "-";
    }



    /**
     * With no selection it returns silently, with more than one row it shows a tip, and with
     * exactly one it opens that record in its own main tab.
     */
    private void viewDocument() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Object[] pkValues = selectedRows.getPrimaryKeyValues();
        if (pkValues.length < 1) {
            return;
        }
        if (pkValues.length > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据。", "EasFinReportListPlugin_1", "imsc-dmw-platform"));
            return;
        }

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_fi_report_eas");
        parameter.setPkId(pkValues[0]);
        // The page id is the list's page id plus the record key, so each record gets its own page
        // id under this list.
        parameter.setPageId(this.getView().getPageId() + pkValues[0]);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(parameter);
    }
}
