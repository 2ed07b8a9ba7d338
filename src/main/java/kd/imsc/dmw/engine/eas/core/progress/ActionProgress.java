/*
 * Tracks the progress of one migration action that is split into units, and feeds it into a parent
 * MigrateProgress. The constructor registers the object with its parent, so its weight counts in
 * the parent's weighted total. Every update or completion calls the parent's notice, which
 * recomputes the overall progress and commits it to the task table.
 */
package kd.imsc.dmw.engine.eas.core.progress;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 迁移计划执行事项进度信息，分解进度到每个实体对象
 */
public class ActionProgress extends Progress {

    private static final Log log = LogFactory.getLog(ActionProgress.class);

    /**
     * 迁移进度
     */
    private MigrateProgress parentProgress;

    /**
     * 该事项总个数
     */
    private int total;

    /**
     * 已完成个数
     */
    private int complete;

    /**
     * @param weight 权重
     * @param parentProgress 父进度对象
     * @param total 该事项分解的单元个数
     */
    public ActionProgress(int weight,MigrateProgress parentProgress, int total) {
        super(weight);
        this.parentProgress = parentProgress;
        // Registering here puts this weight into the parent's weighted sum before the first
        // update.
        parentProgress.addSubProgress(this);
        this.total = total;
    }

    @Override
    public void update(int progress) {
        // 更新当前子进度
        super.update(progress);
        // 回调上层，计算总进度
        notice();
    }

    /**
     * Works from the count passed in, not from the field that addComplete accumulates. For
     * example, 3 of a total of 8 gives 300 / 8 = 37. A total of zero or less reports 100, and a
     * negative count is treated as 0.
     */
    public void updateComplete(int complete) {
        if (total <= 0) {
            // 若无需处理的数据，则进度100
            update(100);
        } else {
            if (complete <= 0) {
                complete = 0;
            }
            int progress = complete * 100 / total;
            log.info("执行进度:" + progress);
            update(progress);
        }
    }

    @Override
    public void complete() {
        // The base complete only sets the value to 100 and does not notify, so the parent is told
        // here.
        super.complete();
        notice();
        log.info("执行进度:" + 100);
    }

    public void addComplete(int completeQty){
        complete += completeQty;
    }

    public int getComplete(){
        return complete;
    }

    /** 获取任务号**/
    public String getTaskId() {
        return parentProgress.getTaskId();
    }

    public MigrateProgress getParentProgress() {
        return parentProgress;
    }

    @Override
    public void notice() {
        // 子进度改变，通知上层，上层需要重新计算总进度
        parentProgress.notice();
    }
}
