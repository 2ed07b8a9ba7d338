/*
 * Holds field-path constants for the data collection project detail form, used to address its
 * collect-result and import-result entry rows and the linked project's status in queries and
 * filters.
 */
package kd.imsc.dmw.common.pagemodel;

/**
 * 数据收集项目明细（dmw_projectdetail）的字段路径
 */
public class DmwProjectdetail {

    /**
     * The private constructor keeps the constant holder from being instantiated.
     */
    private DmwProjectdetail() {
    }

    /** 收集结果分录 id */
    public static final String E_collectresultentry_id = "collectresultentry.id";

    /** 收集结果分录行号 */
    public static final String E_collectresultentry_seq = "collectresultentry.seq";

    /** 导入结果分录 id */
    public static final String E_importresultentry_id = "importresultentry.id";

    /** 导入结果分录行号 */
    public static final String E_importresultentry_seq = "importresultentry.seq";

    /** 导入结果分录：数据状态 */
    public static final String EF_datastatus_Q = "importresultentry.datastatus";

    /** 收集结果分录：上报组织 */
    public static final String EF_reportorgid_Q = "collectresultentry.reportorgid";

    /** 收集结果分录：上报人 */
    public static final String EF_reportorid_Q = "collectresultentry.reportorid";

    /** 收集结果分录：上报状态 */
    public static final String EF_reportstatus_Q = "collectresultentry.reportstatus";

    /** 项目的状态 */
    public static final String F_projectid_projectstatus = "projectid.projectstatus";
}
