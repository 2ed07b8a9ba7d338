// Stand-in for the platform's application log of imports, written for this project's callers; not the platform itself.
package kd.bos.form.util;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The steps of an import (upload, start, template download) go to the stand-in's log.
 */
public class ImportOperationLog {

    private static final ImportOperationLog INSTANCE = new ImportOperationLog();
    private static final Log LOG = LogFactory.getLog(ImportOperationLog.class);

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String formId, String opName, String opDescription) {
        LOG.info(String.format("%s %s: %s", formId, opName, opDescription));
    }

    public void createAppLog(IFormView view, String formId, String opName, String opDescription) {
        createAppLog(formId, opName, opDescription);
    }

    /** The logged steps: a name and a description (with %s for the file name where it names one). */
    public enum OperationEnum {
        UPLOAD_FILE_SUCCESS("上传文件", "上传文件成功：%s"), UPLOAD_FILE_FAIL("上传文件", "上传文件失败：%s"),
        IMPORT_START_SUCCESS("开始导入", "开始导入成功"), IMPORT_START_FAIL("开始导入", "开始导入失败"),
        IMPORT_NOPERMISSION_FAIL("开始导入", "无导入权限"), DOWNLOAD_CLICK_SUCCESS("下载模板", "下载模板成功"),
        DOWNLOAD_CLICK_FAIL("下载模板", "下载模板失败");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }
}
