package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据收集的公共方法
 */
public class ProjectAllBaseUtil {

    private ProjectAllBaseUtil() {
    }

    /**
     * 按方案导入结束后，回写导入结果行：执行报告、导入状态（成功 "5"，失败 "4"）
     *
     * @param importResultEntryId 导入结果行ID
     * @param reportId            任务执行报告ID
     * @param importTaskId        导入任务ID
     * @param taskStatus          导入任务状态，"C" 为全部成功
     */
    public static void updateDataCollectStatusByScheme(Long importResultEntryId, long reportId, Long importTaskId, String taskStatus) {
        List<Object[]> params = new ArrayList<>(1);
        params.add(new Object[] {"C".equals(taskStatus) ? "5" : "4", reportId, importResultEntryId});
        DB.executeBatch(DBRoute.of("imsc"), "UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=?,FLOGID=? WHERE FENTRYID=?", params);
    }
}
