/*
 * Carries the settings of one standard import task: ids for the log, app, permission-check app and
 * form, plus a cache key, URL, plugin, import type, key fields and four boolean switches. Each
 * withX method assigns one field and returns the same instance, so options are built by chaining,
 * e.g. new StdImportOption().withFormId(f).withImportType(t). Unset strings stay null, and the
 * booleans default to false except isSetNull, which starts true.
 */
package kd.imsc.dmw.engine.multiimport.install;

/**
 * Holds no validation: any field may be null or empty when read, depending on which with-methods
 * were called.
 */
public class StdImportOption {

    /**
     * 日志id,导入任务id
     */
    private String logId;

    /**
     * appId
     */
    private String appId;

    /**
     * 校验权限的appId
     */
    private String checkRightAppId;

    /**
     * 表单id
     */
    private String formId;

    /**
     * 表单名称
     */
    private String formName;

    /**
     * 缓存key
     */
    private String saveKey;

    /**
     * 导入地址
     */
    private String url;

    /**
     * 导入插件
     */
    private String importPlugin;

    /**
     * 导入类型
     */
    private String importType;

    /**
     * 关键字段
     */
    private String keyFields;

    /**
     * 是否更新多语言字段
     */
    private boolean isUpdateMultiLangFileds;

    /**
     * 是否替换分录
     */
    private boolean isOverrideEntry;

    /**
     * 不填代表设置成空
     */
    private boolean isSetNull = true;

    /**
     * 子表数据拆分进行导入
     */
    private boolean isSplitSubEntries;

    /**
     * Returns the String logId field, typed as Object to callers.
     */
    public Object getLogId() {
        return logId;
    }

    /**
     * Mutates this instance rather than copying it, so an option object shared between tasks sees
     * every later change.
     */
    public StdImportOption withLogId(String logId) {
        this.logId = logId;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public StdImportOption withAppId(String appId) {
        this.appId = appId;
        return this;
    }
    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public StdImportOption withCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
        return this;
    }
    public String getFormId() {
        return formId;
    }

    public StdImportOption withFormId(String formId) {
        this.formId = formId;
        return this;
    }

    public String getFormName() {
        return formName;
    }

    public StdImportOption withFormName(String formName) {
        this.formName = formName;
        return this;
    }

    public String getSaveKey() {
        return saveKey;
    }

    public StdImportOption withSaveKey(String saveKey) {
        this.saveKey = saveKey;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public StdImportOption withUrl(String url) {
        this.url = url;
        return this;
    }

    public String getImportPlugin() {
        return importPlugin;
    }

    public StdImportOption withImportPlugin(String importPlugin) {
        this.importPlugin = importPlugin;
        return this;
    }

    public String getImportType() {
        return importType;
    }

    public StdImportOption withImportType(String importType) {
        this.importType = importType;
        return this;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public StdImportOption withKeyFields(String keyFields) {
        this.keyFields = keyFields;
        return this;
    }

    public boolean isUpdateMultiLangFileds() {
        return isUpdateMultiLangFileds;
    }

    public StdImportOption withUpdateMultiLangFileds(boolean updateMultiLangFileds) {
        isUpdateMultiLangFileds = updateMultiLangFileds;
        return this;
    }

    public boolean isOverrideEntry() {
        return isOverrideEntry;
    }

    /**
     * isOverrideEntry reports false until this is called with true.
     */
    public StdImportOption withOverrideEntry(boolean overrideEntry) {
        isOverrideEntry = overrideEntry;
        return this;
    }

    public boolean isSetNull() {
        return isSetNull;
    }

    /**
     * Passing false is the only way to turn off isSetNull, since the field starts as true.
     */
    public StdImportOption withSetNull(boolean setNull) {
        isSetNull = setNull;
        return this;
    }

    public boolean isSplitSubEntries() {
        return isSplitSubEntries;
    }

    /**
     * Defaults to false; the value is stored as given, with no check against other options.
     */
    public StdImportOption withSplitSubEntries(boolean splitSubEntries) {
        isSplitSubEntries = splitSubEntries;
        return this;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes, so a null shows as 'null'; booleans are
        // printed bare.
        return "StdImportOption{" +
                "logId='" + logId + '\'' +
                ", appId='" + appId + '\'' +
                ", checkRightAppId='" + checkRightAppId + '\'' +
                ", formId='" + formId + '\'' +
                ", formName='" + formName + '\'' +
                ", saveKey='" + saveKey + '\'' +
                ", url='" + url + '\'' +
                ", importPlugin='" + importPlugin + '\'' +
                ", importType='" + importType + '\'' +
                ", keyFields='" + keyFields + '\'' +
                ", isUpdateMultiLangFileds=" + isUpdateMultiLangFileds +
                ", isOverrideEntry=" + isOverrideEntry +
                ", isSetNull=" + isSetNull +
                ", isSplitSubEntries=" + isSplitSubEntries +
                '}';
    }
}
