/*
 * Import settings for one target form, copied from one task entry by buildExecParams and
 * serialized as JSON into the job parameters.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 子数据包安装信息：一个导入目标对象（任务分录）的导入配置
 */
public class SubDataInstallInfo {

    /** 执行分组编码，按字符串顺序分组执行，同组并行 */
    private String code;

    /** 目标单据标识 */
    private String formId;

    /** 目标单据名称 */
    private String name;

    /** 已上传的标准模板文件地址，为空时由自定义模板转换 */
    private String fileUrl;

    /** 导入的关键字段 */
    private String keyFields;

    /** 导入方式 */
    private String dataImportType;

    /**
     * Copied from billentity.importcode of the entry.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copied from the entry's impfile field.
     */
    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public String getDataImportType() {
        return dataImportType;
    }

    public void setDataImportType(String dataImportType) {
        this.dataImportType = dataImportType;
    }
}
