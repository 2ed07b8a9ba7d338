/*
 * String constants for import tasks: short codes for the standard import target task, task,
 * detail-result and service ids, job, path and file info, plus nested groups holding the import
 * service progress form id and a licence filter key. There is no logic.
 */
package kd.imsc.dmw.consts;

public class TaskConstant {

    public static final String STD_IMPORT_TARGET_TASK = "std_im_t_t";

    public static final String IMPORT_TASK_ID = "im_t_id";

    public static final String IMPORT_DETAILRESULT_ID = "detailresult_id";

    public static final String IMPORT_SERVICE_ID = "im_s_id";
    /**
     * 任务元数据信息
     */
    public static final String IMPORT_JOB_INFO = "im_j_i";
    /**
     * 高级导入自定义字段
     */
    public static final String IMPORT_DIY_PATH = "im_t_p";
    /**
     * 导入文件信息
     */
    public static final String IMPORT_FILE_INFO = "im_f_i";

    public static class ImpServiceProgress {
        public static final String FORMID = "dmw_impserviceprogress";
    }

    public static class LicenceFilter {

        public static final String LICENCE_FILTER = "l_f_s";
    }

}
