/*
 * Produces the standard full import template of a form as a streaming Excel workbook by running
 * the platform export service in its "dmw" export type. It first resolves the application that
 * owns the form through the FormService BOS service. It then passes that id, the form id and a
 * dated file name to the export call, and returns the workbook from a successful result. An absent
 * or unsuccessful result, or any exception along the way, ends in a DmwBizException whose
 * localized message names the form id.
 */
package kd.imsc.dmw.utils;

import java.net.URLEncoder;
import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mservice.svc.expt.ExportServiceImpl;
import kd.bos.web.actions.export.ExportActionResult;
import kd.imsc.dmw.errorcode.DmwBizException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @description: 标准导入模板获取类
 **/
public class StdTemplateHelper {

    private static final Log logger = LogFactory.getLog(StdTemplateHelper.class);

    private StdTemplateHelper(){}

    /**
     * 获取标准全量导入模板文件流工具类
     * @param formId 单据标识
     * @param targetName 导出文件名前缀
     * @return {@link SXSSFWorkbook}
     */
    public static SXSSFWorkbook getStdImportTemplateStream(String formId,String targetName) throws DmwBizException {
        try {
            LocalDate now = LocalDate.now();
            ExportServiceImpl exportServiceImpl = new ExportServiceImpl();

            String exportType = "dmw";
            String taskId = "";
            String temId = "0";
            boolean exportSrcBilltype = false;
            // The name is the prefix, an underscore, then a two-digit month and day, and is
            // URL-encoded as UTF-8; for example, prefix "tpl" on 5 March gives tpl_0305.xlsx.
            String fileName = URLEncoder.encode(targetName+"_" + String.format("%02d",now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8");

            long startTime = System.currentTimeMillis();
            // The export call needs the owning application id, so it is looked up from the form id
            // before exporting.
            String moduleId = (String) DispatchServiceHelper.invokeBOSService(
                    "FormService", "getAppId",
                    new Object[]{formId});
            ExportActionResult result = exportServiceImpl.doExportAction(
                    exportType, taskId, temId, exportSrcBilltype, moduleId, formId,
                    fileName, null, null);
            logger.info("获取全量模板 耗时 {}ms", System.currentTimeMillis() - startTime);
            if (result != null && result.isSuccess()) {

                return result.getWorkbook();
            } else {

                throw new DmwBizException(String.format(ResManager.loadKDString(
                        "全量[%s]标准模板获取失败", "StdTemplateHelper_0",
                        "imsc-dmw-platform"), formId));
            }
        } catch (Exception e) {
            logger.error(e);
            throw new DmwBizException(String.format(ResManager.loadKDString("全量[%1$s]标准模板获取失败,异常信息为 %2$s",
                    "StdTemplateHelper_1", "imsc-dmw-platform"), formId,e.getMessage()),e);
        }
    }

}
