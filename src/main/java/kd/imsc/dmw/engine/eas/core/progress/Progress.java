package kd.imsc.dmw.engine.eas.core.progress;

/**
 * 进度(0-100)
 */
public class Progress {

    /**
     * 进度 0-100
     */
    private int progress;

    /**
     * 权重
     */
    private int weight;


    /**
     * @param weight
     */
    public Progress(int weight) {
        // Weight is kept in 1..100: 0 or -3 becomes 1, and 250 becomes 100. setWeight below does
        // not clamp.
        if (weight <= 0) {
            this.weight = 1;
        } else {
            this.weight = Math.min(weight, 100);
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * <p>Title: setProgress</p>
     * @param progress the progress to set
     */
    public void setProgress(int progress) {
        // Stores the value as given, with no clamping to 0..100 and no notice.
        this.progress = progress;
    }

    /**
     * <p>Title: getWeight</p>
     * @return the weight
     */
    public int getWeight() {
        return weight;
    }

    /**
     * <p>Title: setWeight</p>
     * @param weight the weight to set
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * <p>Title: update</p>
     * <p>Description:更新进度 </p>
     * @param progress
     */
    public void update(int progress) {
        // 设置进度
        if (progress <= 0) {
            this.progress = 0;
        } else {
            // For example, -5 is stored as 0 and 120 as 100.
            this.progress = Math.min(100, progress);
        }
        // 实时发送进度给到通知器
        notice();
    }

    /**
     * <p>Title: complete</p>
     * <p>Description:完成进度100% </p>
     */
    public void complete() {
        // This does not notify. Subclasses decide whether to call notice after it.
        this.progress = 100;
    }

    /**
     * 计算进度，结果限制在0-99
     * @param total
     * @param complete
     * @return
     */
    public static int calculateProgress(int total, int complete){
        int progress = 0;
        // A total of 0 gives 0 rather than a division error.
        if (total != 0) {
            progress = complete * 100 / total;
        }
        // Capped at 99, so only complete() reaches 100. For example, 2 of 3 gives 66 and 5 of 5
        // gives 99.
        if (progress >= 100) {
            progress = 99;
        } else if (progress < 0) {
            progress = 0;
        }
        return progress;
    }

    /**
     * <p>Title: notice</p>
     */
    public void notice() {

    }

}
