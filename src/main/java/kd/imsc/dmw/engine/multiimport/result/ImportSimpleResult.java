/*
 * Outcome of importing one business object: log id, total and failed counts, finish flag, fail
 * code, message, form identity and start and end times. getImportResultByTaskId rebuilds one per
 * form from the task custom data via fastjson.
 */
package kd.imsc.dmw.engine.multiimport.result;

import kd.imsc.dmw.enums.ImpFailCodeEnum;

/**
 * 单个业务对象的导入结果
 */
public class ImportSimpleResult {

    /** 导入日志ID */
    private Object logId;

    /** 总数 */
    private int total;

    /** 失败数 */
    private int fail;

    /** 是否已结束 */
    private boolean finished;

    /** 耗时（毫秒） */
    private long costTime;

    /**
     * Null unless set, for example when built by the no-argument constructor.
     */
    private ImpFailCodeEnum failCode;

    /** 失败原因 */
    private String msg;

    private String formId;

    private String formName;

    /**
     * A raw long, so 0 means never set.
     */
    private long startTime;

    private long endTime;

    /**
     * The no-argument constructor leaves every field at its default for JSON parsing and setters
     * to fill.
     */
    public ImportSimpleResult() {
    }

    /**
     * Delegates with a null message. formId, formName, startTime and endTime are not set by either
     * full constructor.
     */
    public ImportSimpleResult(Object logId, int total, int fail, boolean finished, long costTime, ImpFailCodeEnum failCode) {
        this(logId, total, fail, finished, costTime, failCode, null);
    }

    /**
     * costTime is stored here but has no getter or setter among the shown members.
     */
    public ImportSimpleResult(Object logId, int total, int fail, boolean finished, long costTime, ImpFailCodeEnum failCode, String msg) {
        this.logId = logId;
        this.total = total;
        this.fail = fail;
        this.finished = finished;
        this.costTime = costTime;
        this.failCode = failCode;
        this.msg = msg;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public ImpFailCodeEnum getFailCode() {
        return failCode;
    }

    public void setFailCode(ImpFailCodeEnum failCode) {
        this.failCode = failCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
