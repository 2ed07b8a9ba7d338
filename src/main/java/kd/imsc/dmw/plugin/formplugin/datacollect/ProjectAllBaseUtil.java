/*
 * Static helpers behind the data collection pages: they send import templates to the browser,
 * count the report statuses of a collection detail, send an urging message, and read and write the
 * import result rows. An import row is first marked "3" by setDataStatusToImporting; when the
 * import ends, one of the two updateDataCollectStatus methods settles it to "5" or "4" through a
 * direct SQL update on T_DMW_IMPORTRESULTENTRY in the imsc route, stamping the current user and
 * time.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;
import kd.imsc.dmw.engine.multiimport.helper.StdImportLoggerHelper;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.utils.StdTemplateHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 数据收集的公共方法
 * <p>
 * 提报状态 reportstatus：1 待提报，2 已提报，3 已撤销；数据状态 datastatus：1 待确认，2 已确认，3 导入中，4 导入失败，5 导入成功，6 已作废
 */
public class ProjectAllBaseUtil {

    /**
     * Status codes written to FDATASTATUS; the importing code is written before an import and one
     * of the two end codes after it.
     */
    private static final String DATA_STATUS_IMPORTING = "3";

    private static final String DATA_STATUS_FAILED = "4";

    private static final String DATA_STATUS_IMPORTED = "5";

    private static final String DATA_STATUS_DISCARDED = "6";

    private ProjectAllBaseUtil() {
    }

    /**
     * 下载收集对象的标准导入模板
     *
     * @param view       当前页面
     * @param formId     收集对象（实体）的主键
     * @param templateId 数据收集模板，为 0 时按实体名称命名
     * @param rowIndex   收集对象在清单中的行号（从 1 开始），用于文件名
     */
    public static void downloadImportTemplate(IFormView view, String formId, long templateId, int rowIndex) throws IOException {
        // The entity metadata supplies the number that picks the template; its name is the file
        // name unless templateId is positive, in which case the import template's name is used, so
        // 0 or a negative id both fall back.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(formId, "bos_entitymeta");
        String name = templateId > 0
                ? BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate").getString("name")
                : entity.getString("name");
        SXSSFWorkbook workbook = StdTemplateHelper.getStdImportTemplateStream(entity.getString("number"), name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook is closed in finally so it is released even when writing to the buffer
        // fails.
        try {
            workbook.write(out);
        } finally {
            workbook.close();
        }
        // The file name is name plus row, e.g. name "Orders" and rowIndex 3 give "Orders_3.xlsx";
        // the bytes go to the temp file cache with timeout 7200 and the returned URL is
        // downloaded.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(String.format("%s_%d.xlsx", name, rowIndex), out.toByteArray(), 7200);
        view.download(url);
    }

    /**
     * 下载导入方案的模板（方案附件面板中的文件）
     */
    public static void downloadImportTemplateByScheme(IFormView view, long impSchemeId, int rowIndex) {
        MultiImpAttachmentHelper.MultiImpAttachmentInfo template = MultiImpAttachmentHelper.getSrcEntityAttachment("dmw_impscheme", impSchemeId,
                "attachmentpanelap");
        // No template attachment on the scheme: the row number is shown in a tip and nothing is
        // downloaded.
        if (template == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行的导入方案没有模板文件。", "ProjectAllBaseUtil_0",
                    "imsc-dmw-platform"), rowIndex));
            return;
        }
        view.download(UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + template.getUrl());
    }

    /**
     * 收集情况说明：提报任务数、已提报、待提报、已撤销的个数
     */
    public static String getCollectResultMsg(long projectDetailId) {
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(projectDetailId, "dmw_projectdetail");
        // A missing detail yields an empty list, so all four counts print as 0; e.g. statuses
        // [2,2,1,3] give 4 tasks, 2 reported, 1 pending, 1 revoked, and any other value counts
        // only in the total.
        List<String> statuses = detail == null ? Collections.emptyList()
                : detail.getDynamicObjectCollection("collectresultentry").stream().map(o -> o.getString("reportstatus")).collect(Collectors.toList());
        return String.format(ResManager.loadKDString("共%1$s个提报任务：已提报%2$s个，待提报%3$s个，已撤销%4$s个。", "ProjectAllBaseUtil_1",
                "imsc-dmw-platform"), statuses.size(), Collections.frequency(statuses, "2"), Collections.frequency(statuses, "1"),
                Collections.frequency(statuses, "3"));
    }

    /**
     * 给提报负责人发催办消息，消息打开其数据提报页面（pkId 为收集明细）
     */
    public static boolean sendTaskUrgingMessage(long projectDetailId, List<Long> receiverUserIds, String dataDescription, Date endDatetime) {
        // A null end time prints as empty; the date pattern itself comes from the resource bundle
        // so it can be localized.
        String end = endDatetime == null ? "" : new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月dd日HH:mm:ss", "ProjectAllBaseUtil_2",
                "imsc-dmw-platform")).format(endDatetime);
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setTitle(ResManager.loadKDString("数据提报任务催办", "ProjectAllBaseUtil_3", "imsc-dmw-platform"));
        message.setContent(String.format(ResManager.loadKDString("请尽快完成数据提报：%1$s，截止时间：%2$s。", "ProjectAllBaseUtil_4",
                "imsc-dmw-platform"), StringUtils.isEmpty(dataDescription) ? "" : dataDescription, end));
        // Receivers are deduplicated, e.g. [5,5,7] becomes [5,7]; the list must not be null.
        message.setUserIds(receiverUserIds.stream().distinct().collect(Collectors.toList()));
        message.setSenderId(UserServiceHelper.getCurrentUserId());
        message.setEntityNumber("dmw_projectdetail");
        message.setBizDataId(projectDetailId);
        // The link opens dmw_data_reporting with the collection detail id as its pkId.
        message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=dmw_data_reporting&pkId=" + projectDetailId);
        return MessageCenterServiceHelper.sendMessage(message) != null;
    }

    /**
     * 导入结果行置为导入中，不能再次导入
     */
    public static void setDataStatusToImporting(long importResultEntryId, long projectDetailId) {
        List<Object[]> params = new ArrayList<>(1);
        params.add(new Object[] {DATA_STATUS_IMPORTING, importResultEntryId, projectDetailId});
        // Only the row whose FENTRYID and FMENTRYID match both ids is updated; a mismatched pair
        // updates nothing.
        DB.executeBatch(DBRoute.of("imsc"), "UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=? WHERE FENTRYID=? AND FMENTRYID=?", params);
    }

    /**
     * 提报任务行与其提报组织的提报数据（作废的除外）：每行 collectresultentry.id、importresultentry.datastatus
     */
    public static DynamicObjectCollection queryProjectDetailColl(List<Long> collectEntryIds) {
        String selectors = String.join(",", DmwProjectdetail.E_collectresultentry_id, DmwProjectdetail.EF_datastatus_Q,
                DmwProjectdetail.EF_reportorgid_Q, "importresultentry.reportorgid2");
        DynamicObjectCollection rows = QueryServiceHelper.query("dmw_projectdetail", selectors,
                new QFilter(DmwProjectdetail.E_collectresultentry_id, "in", collectEntryIds).toArray());
        // A row is kept only when its import entry has a non-zero reportorgid2 equal to the
        // collect entry's report org and is not discarded ("6"); e.g. a collect entry for org 100
        // paired with import rows for orgs 100 and 200 keeps only the org 100 row.
        rows.removeIf(o -> o.getLong("importresultentry.reportorgid2") == 0L
                || o.getLong("importresultentry.reportorgid2") != o.getLong(DmwProjectdetail.EF_reportorgid_Q)
                || DATA_STATUS_DISCARDED.equals(o.getString(DmwProjectdetail.EF_datastatus_Q)));
        return rows;
    }

    /**
     * 项目已保存的清单行中已有提报数据（作废的除外）的收集明细：id、dataobjid、datatemplateid、impscheme、entryseq
     */
    public static DynamicObjectCollection queryJoinImportResultList(List<DynamicObject> projectAllBills) {
        // Filters by the bills' primary keys, leaving out details whose import data status is
        // discarded ("6").
        List<Object> billIds = projectAllBills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        QFilter filter = new QFilter("projectid", "in", billIds).and(new QFilter(DmwProjectdetail.EF_datastatus_Q, "!=", DATA_STATUS_DISCARDED));
        return QueryServiceHelper.query("dmw_projectdetail", "id,dataobjid,datatemplateid,impscheme,entryseq", filter.toArray());
    }

    /**
     * 按方案导入结束后，回写导入结果行：执行报告、导入人、导入时间、导入状态（成功 "5"，失败 "4"）
     *
     * @param importResultEntryId 导入结果行ID
     * @param reportId            任务执行报告ID
     * @param importTaskId        导入任务ID
     * @param taskStatus          导入任务状态，"C" 为全部成功
     */
    public static void updateDataCollectStatusByScheme(Long importResultEntryId, long reportId, Long importTaskId, String taskStatus) {
        // Only task status "C" counts as success; any other value, including null, writes "4". The
        // report id is stored in FLOGID and the error message and file are left empty.
        updateImportResult(importResultEntryId, "C".equals(taskStatus) ? DATA_STATUS_IMPORTED : DATA_STATUS_FAILED, reportId, "", null);
    }

    /**
     * 标准导入结束后，回写导入结果行：导入日志、错误信息、错误文件（日志中有失败行时，导入日志记录的错误文件）、导入人、导入时间、
     * 导入状态（有错误或日志中有失败行为 "4"，否则 "5"）
     */
    public static void updateDataCollectStatusByStandard(long importResultEntryId, long importLogId, StringBuilder errorInfo) {
        // No log is loaded for a non-positive id, which later counts as a failure.
        DynamicObject log = importLogId > 0 ? BusinessDataServiceHelper.loadSingle(importLogId, "bos_importlog") : null;
        String errorFile = null;
        try {
            // The error file URL is fetched only when the log has failed rows; if fetching throws,
            // its message is appended to the caller's errorInfo, which then forces status "4".
            errorFile = log != null && log.getInt("failed") > 0 ? StdImportLoggerHelper.getImportLogResultToUrl(importLogId) : null;
        } catch (DmwImptException e) {
            errorInfo.append(e.getMessage());
        }
        // E.g. a log with 0 failed rows and empty errorInfo gives "5"; any error text, a missing
        // log or any failed row gives "4".
        boolean failed = errorInfo.length() > 0 || log == null || log.getInt("failed") > 0;
        updateImportResult(importResultEntryId, failed ? DATA_STATUS_FAILED : DATA_STATUS_IMPORTED, importLogId, errorInfo.toString(), errorFile);
    }

    /**
     * Writes one row: status, log id, error message and file (null stored as an empty string),
     * current user and the current time, matched on FENTRYID only.
     */
    private static void updateImportResult(Long importResultEntryId, String dataStatus, long logId, String errorMsg, String errorFile) {
        List<Object[]> params = new ArrayList<>(1);
        params.add(new Object[] {dataStatus, logId, Objects.toString(errorMsg, ""), Objects.toString(errorFile, ""), UserServiceHelper.getCurrentUserId(),
                new Date(), importResultEntryId});
        DB.executeBatch(DBRoute.of("imsc"),
                "UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=?,FLOGID=?,FERRORMSG=?,FERRORFILE=?,FIMPORTORID=?,FIMPORTDATE=? WHERE FENTRYID=?", params);
    }
}
