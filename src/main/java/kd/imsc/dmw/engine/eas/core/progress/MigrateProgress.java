package kd.imsc.dmw.engine.eas.core.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;

/**
 * 迁移任务进度
 */
public class MigrateProgress extends Progress {

    private static final int PROGRESS_100 =100;

    /**
     * 任务号
     */
    private final String taskId;

    /**
     * 进度描述
     */
    private String desc;

    /**
     * 自定义数据
     */
    private Map<String, Object> custData = new HashMap<String, Object>(8);

    /**
     * 子进度
     */

    private final List<Progress> subProgress = new ArrayList<Progress>(8);

    private int allProgress;

    /**
     * @param taskId
     * @param weight
     */
    public MigrateProgress(String taskId, int weight) {
        super(weight);
        this.taskId = taskId;
    }

    /**
     * <p>Title: addSubProgress</p>
     * <p>Description:添加子进度</p>
     * @param progress
     */
    public void addSubProgress(Progress progress) {
        this.subProgress.add(progress);
    }

    @Override
    public void update(int progress) {
        // 更新当前子进度
        super.update(progress);
        // 回调上层，计算总进度
        notice();
    }

    @Override
    public void complete() {
        // This does not call notice, so allProgress and the task table keep their old values until
        // the next notice.
        super.complete();
    }

    /**
     * <p>Title: feedbackProgress</p>
     * <p>Description: 更新进度、描述及自定义数据，并提交到任务表</p>
     * @param progress
     * @param desc
     * @param data
     */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        // 更新当前子进度
        this.setProgress(progress);
        // setProgress above does not recompute allProgress. The notice below recomputes the total and
        // writes it together with the new description.
        this.desc = desc;
        if (data != null) {
            // Entries are merged: existing keys are overwritten and other keys are kept.
            this.custData.putAll(data);
        }
        notice();
    }

    /**
     * <p>Title: feedbackProgress</p>
     * @param desc
     */
    public void feedbackProgress(String desc) {
        this.desc = desc;
        commit();
    }

    /**
     * <p>Title: feedbackProgress</p>
     * @param progress
     * @param desc
     */
    public void feedbackProgress(int progress, String desc) {
        // 更新当前子进度
        this.setProgress(progress);
        this.desc = desc;
        // 重新计算总进度并提交到任务表
        notice();

    }

    public void feedbackCustData(Map<String, Object> data) {
        // A null map is ignored and nothing is committed.
        if (data != null) {
            this.custData.putAll(data);
            commit();
        }
    }

    public void feedbackCustData(String key, Object value) {
        // Wraps one pair so it goes through the same merge and commit path.
        Map<String, Object> map = new HashMap<>(4);
        map.put(key, value);
        this.feedbackCustData(map);
    }

    /**
   * 任务执行失败
   * @param failMessage 失败原因
   */
  public void fail(String failMessage){
      // A blank message is ignored. No fail flag is set and nothing is committed.
      if (StringUtils.isBlank(failMessage)){
          return;
      }
      if (custData == null) {
          this.custData = new HashMap<>(2);
      }
      this.custData.put("fail", Boolean.TRUE);
      this.custData.put("failmessage", failMessage);
      commit();
  }

    /**
     * <p>Title: commit</p>
     */
    public void commit() {
        // 提交到任务表
        if (StringUtils.isNotBlank(getTaskId())) {
            // Only a task with a non-blank id is written. Custom data goes out twice: once with
            // the progress and once on its own.
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.allProgress,
                    this.desc, this.custData);
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(this.taskId, this.custData);
        }
    }

    /**
     * <p>Description: 计算总进度并提交</p>
     */
    @Override
    public void notice() {
        super.notice();
        // 计算总进度
        int weightSum = subProgress.stream().mapToInt(Progress::getWeight).sum() + this.getWeight();

        //自身进度
        int newProgress = this.getProgress() * this.getWeight();
        // The weighted terms are summed first and divided once. For example, own weight 10 at 50
        // and one sub-progress of weight 90 at 100 give (500 + 9000) / 100 = 95. Weights 1 and 2,
        // both at 100, give 300 / 3 = 100.
        for (Progress subp : subProgress) {
            int p = subp.getProgress() * subp.getWeight();
            newProgress = newProgress + p;
        }

        this.allProgress = newProgress / weightSum;
        // 提交数据
        commit();
    }

    public int getAllProgress(){
        // A read recomputes the total and also writes it to the task table.
        notice();
        return allProgress;
    }


    /**
     * <p>Title: getTaskId</p>
     * @return
     */
    public String getTaskId() {
        return this.taskId;
    }

    /**
     * <p>Title: getDesc</p>
     * @return
     */
    public String getDesc() {
        return this.desc;
    }

    /**
     * <p>Title: getCustData</p>
     * @return
     */
    public Map<String, Object> getCustData() {
        return this.custData;
    }

}
