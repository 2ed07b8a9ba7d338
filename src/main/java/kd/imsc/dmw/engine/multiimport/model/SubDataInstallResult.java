/*
 * Accumulates the outcome of importing one file: total and failed counts, success and error flags,
 * and an appended message buffer, plus timing, form, log id and url values that are only stored.
 * getReport and getSimpleReport turn this state into a localised summary, the first including the
 * message text and the second pointing to the failure log instead. setError(String) marks a hard
 * failure by clearing success, setting the error flag and appending the message. Otherwise callers
 * set success, the counts and the messages separately.
 */
package kd.imsc.dmw.engine.multiimport.model;

import kd.bos.dataentity.resource.ResManager;

public class SubDataInstallResult {

    private int total;

    private int failed;

    /**
     * Success starts true and the error flag false, so an untouched result reports success with
     * both counts at 0.
     */
    private boolean success = true;

    private boolean isError = false;

    private StringBuilder msg = new StringBuilder();

    private String fileName;

    private String userTime;

    private long startTime;

    private String formId;

    private Object logId;

    private String url;

    public SubDataInstallResult(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Success is checked first, so if success and isError are both true, the success text wins;
     * setError(String) avoids this by clearing success. With neither flag set, total equal to
     * failed gives the failure text and anything else gives partial success. For example, total 10
     * and failed 3 reports 7 succeeded and 3 failed. Each text is a localised format loaded by key
     * and filled by positional arguments.
     */
    public String getReport() {
        String report;
        if(this.isSuccess()){
            report = String.format(ResManager.loadKDString("【%1$s】：导入成功, 总数：%2$d, 成功：%3$d",
                    "SubDataInstallResult_0", "imsc-dmw-platform",
                    new Object[0]), fileName, total, total - failed);
        }else if(this.isError()) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入异常, 错误信息：%n%2$s",
                    "SubDataInstallResult_1", "imsc-dmw-platform",
                    new Object[0]), fileName, msg.toString());
        } else {
            if (total == failed) {
                report = String.format(ResManager.loadKDString("【%1$s】：导入失败, 总数：%2$d, 失败：%3$d, 错误信息：%n%4$s",
                        "SubDataInstallResult_2", "imsc-dmw-platform",
                        new Object[0]), fileName, total, failed, msg.toString());
            } else {
                report = String.format(ResManager.loadKDString("【%1$s】：导入部分成功, 总数：%2$d, 成功：%3$d, 失败：%4$d, 错误信息：%n%5$s",
                        "SubDataInstallResult_3", "imsc-dmw-platform",
                        new Object[0]), fileName, total, total - failed, failed, msg.toString());

            }
        }
        return report;
    }
    /**
     * Same branches as getReport, but the message buffer is left out and different resource keys
     * are used, except for the shared success text.
     */
    public String getSimpleReport(){
        String report;
        if(this.isSuccess()){
            report = String.format(ResManager.loadKDString("【%1$s】：导入成功, 总数：%2$d, 成功：%3$d",
                    "SubDataInstallResult_0", "imsc-dmw-platform",
                    new Object[0]), fileName, total, (total - failed));
        }else if(this.isError()) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入异常, 具体可查看失败日志",
                    "SubDataInstallResult_4", "imsc-dmw-platform",
                    new Object[0]), fileName);
        } else {
            if (total == failed) {
                report = String.format(ResManager.loadKDString("【%1$s】：导入失败, 总数：%2$d, 失败：%3$d，具体可查看失败日志",
                        "SubDataInstallResult_5", "imsc-dmw-platform",
                        new Object[0]), fileName, total, failed);
            } else {
                report = String.format(ResManager.loadKDString("【%1$s】：导入部分成功, 总数：%2$d, 成功：%3$d, 失败：%4$d，具体可查看失败日志",
                        "SubDataInstallResult_6", "imsc-dmw-platform",
                        new Object[0]), fileName, total, (total - failed), failed);

            }
        }
        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUserTime(String userTime) {
        this.userTime = userTime;
    }

    public String getUserTime() {
        return userTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets both flags and appends in one call, so either report takes its error branch afterwards.
     */
    public SubDataInstallResult setError(String msg){
        this.setSuccess(false);
        this.setError(true);
        this.msg.append(msg);
        return this;
    }

    /**
     * Appends with no separator, so callers supply their own line breaks.
     */
    public SubDataInstallResult append(String msg) {
        this.msg.append(msg);
        return this;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public Object getLogId() {
        return logId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
