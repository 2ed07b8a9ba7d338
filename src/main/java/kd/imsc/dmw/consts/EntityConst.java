/*
 * Entity and form identifiers used across the module, each a lowercase string whose prefix shows
 * the app it belongs to. The dmw_ entries cover this module's own objects: migration objects,
 * modules, schemes, projects, check items, repair records, progress, imports, conversions,
 * organization data and reports. The isc_ entries point at integration entities such as the
 * database link, copy triggers and executions, service flows and their log, and the metadata
 * schema. wf_msg_center and bos_entityobject come from the workflow and base platform. No logic or
 * state lives here.
 */
package kd.imsc.dmw.consts;

public class EntityConst {
    public static final String DMW_MIGRATION_OBJECT_EAS = "dmw_migration_object_eas";
    public static final String DMW_MODULE = "dmw_module_eas";
    public static final String DMW_SCHEME_EAS = "dmw_scheme_eas";
    public static final String DMW_PROJECT_EAS = "dmw_project_eas";
    public static final String DMW_CHECKITEM_EAS = "dmw_checkitem_eas";
    public static final String DMW_CHECK_TEST_DLG = "dmw_check_test_dlg";
    /**
     * From here the entries mix the isc_, wf_ and bos_ prefixes with dmw_ ones, so the prefix, not
     * the position in the list, tells which app owns each entity.
     */
    public static final String ISC_DATABASE_LINK = "isc_database_link";
    public static final String DMW_USERGUIDE_EAS = "dmw_userguide_eas";
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    public static final String ISC_SERVICE_FLOW = "isc_service_flow";
    public static final String ISC_SOLUTION_CENTER = "isc_solution_center";
    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
    public static final String ISC_SF_PROC_LOG = "isc_sf_proc_log";
    public static final String WF_MSG_CENTER = "wf_msg_center";
    public static final String DMW_EASORGINFO = "dmw_easorginfo";
    public static final String DMW_REPAIR_DESCRIPTION = "dmw_repair_description";
    public static final String DMW_REPAIR_CONFIRM = "dmw_repair_confirm";
    public static final String DMW_REPAIR_LOG = "dmw_repair_log";
    public static final String DMW_EXEC_PROGRESS = "dmw_exec_progress";
    public static final String DMW_HAND_FIX = "dmw_hand_fix";
    public static final String DMW_RES_IMPORT_MANUAL = "dmw_res_import_manual";
    public static final String DMW_RES_IMPORT_ONLINE = "dmw_res_import_online";
    public static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    public static final String BOS_ENTITYOBJECT = "bos_entityobject";
    /**
     * Three conversion entities (account, cash and universal), followed by the dimension and
     * organization entities.
     */
    public static final String DMW_ACC_CONVERT = "dmw_acc_convert";
    public static final String DMW_CASH_CONVERT = "dmw_cash_convert";
    public static final String DMW_UNIVERSAL_CONVERT = "dmw_universal_convert";
    public static final String DMW_EAS_DIMENSION = "dmw_eas_dimension";
    public static final String DMW_EAS_ORG = "dmw_eas_org";
    public static final String DMW_OBTAIN_PAGE = "dmw_obtain_page";
    public static final String DMW_FI_REPORT_EAS = "dmw_fi_report_eas";
    //评估扫描结果-附件上传
    public static final String DMW_RPT_FILE_UPLOAD = "dmw_rptfileupload";
}
