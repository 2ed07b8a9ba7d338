/*
 * Holds the shared state of one migration run, which callers fill through setters and read through
 * getters. This state covers the data link id, batch, begin date and period, project id, task id
 * and EAS range. Most members are plain fields. isTerminate is the exception: it asks the
 * scheduler whether the task held by the progress controller has been stopped. The repair log is
 * created on first read when none was set.
 */
package kd.imsc.dmw.engine.eas.core.context;

import java.util.Date;

import kd.bos.schedule.executor.TaskHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;

/**
 * 迁移过程全局上下文类，保存了一些迁移过程中一些全局变量
 *
 */
public class MigrateContext {

    /**
     * 相关查询、删除、保存方法要使用的数据连接id
     */
    private Long dbLinkId;

    /**
     * 当前业务批次
     */
    private String batch;

    /**
     * 更新迁移执行次数与阶段用的实体对象
     */
    private MigrateProgress progressController;

    /**
     * 开始日期
     */
    private Date beginDate;
    /**
     * 开始期间年份
     */
    private int beginPeriodYear;
    /**
     * 开始期间月份
     */
    private int beginPeriodMonth;
    /**
     * 项目id
     */
    private long projectId;

    /**
     * 任务id
     */
    private String taskId;

    /**
     * EAS迁移范围
     */
    private String easOrgRange;

    /**
     * 缺失数据存储的日志类
     */
    private RepairLog repairLog;


    /**
     * 设置EAS迁移范围
     *
     * @param easOrgRange 迁移范围
     */
    public void setEasOrgRange(String easOrgRange) {
        this.easOrgRange = easOrgRange;
    }

    /**
     * 获取EAS迁移范围
     *
     * @return 迁移范围
     */
    public String getEasOrgRange() {
        return easOrgRange;
    }

    /**
     * Creates the repair log lazily on first read, so callers never get null even if setRepairLog
     * was not called. A later setRepairLog(null) makes the next call build a fresh, empty log.
     */
    public RepairLog getRepairLog() {
        // 初始化对象
        if (repairLog == null) {
            this.repairLog = new RepairLog();
        }
        return this.repairLog;
    }

    public void setRepairLog(RepairLog repairLog) {
        this.repairLog = repairLog;
    }

    public long getProjectId() {
        return this.projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * Uses the task id held by the progress controller, not this class's own taskId field.
     * setProgressController must therefore be called before this, or the call throws a
     * NullPointerException.
     */
    public boolean isTerminate() {
        return TaskHelper.isStop(progressController.getTaskId());
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public MigrateProgress getProgressController() {
        return progressController;
    }

    public void setProgressController(MigrateProgress progressController) {
        this.progressController = progressController;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public int getBeginPeriodYear() {
        return beginPeriodYear;
    }

    public void setBeginPeriodYear(int beginPeriodYear) {
        this.beginPeriodYear = beginPeriodYear;
    }

    public int getBeginPeriodMonth() {
        return beginPeriodMonth;
    }

    public void setBeginPeriodMonth(int beginPeriodMonth) {
        this.beginPeriodMonth = beginPeriodMonth;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
