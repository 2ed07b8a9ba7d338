/*
 * String identifiers for the EAS migration guide: control and field keys, button and tab keys,
 * cache keys and a few single-letter status codes. Nothing is computed, and each member is a
 * public static final String. Callers match these exact values, so changing one means every place
 * that uses the same key must change with it. Some values equal literals written elsewhere. For
 * example, the migrate processor builder reads the project field names begindate, beginperiodyear,
 * beginperiodmonth and easorgrange_tag directly.
 */
package kd.imsc.dmw.consts;

/**
 * @desc 迁移助手静态变量字段
 */
public class UserGuideEASConst {

    public final static String ID = "id";
    public final static String SEQ = "seq";
    /**
     * CHECK_PROGRESSBAR_SHOW is the progress bar name plus _show, the same pattern as
     * MUST_CHECK_SHOW, COMMUNITY_SHOW and REPAIR_COLUMN_SHOW, while CHECK_PROGRESSBARAP ends in ap
     * instead.
     */
    public final static String CHECK_PROGRESSBARAP = "check_progressbarap";
    public final static String CHECK_PROGRESSBAR_SHOW = "check_progressbar_show";
    public final static String EXEC_PROGRESSBARAP = "exec_progressbarap";
    public final static String EXEC_PROGRESSBAR_SHOW = "exec_progressbar_show";
    /**
     * CHECK_TASKID_CACHE and REPAIR_JOBID_CACHE are different strings from CHECK_TASKID and
     * EXEC_TASKID further down, so a value stored under one key cannot be read back under another.
     */
    public final static String CHECK_TASKID_CACHE = "check_taskid_cache";
    /**
     * Camel-case values such as isCopy, fieldKey, existProject and checkItemLog keep their
     * capitals because Java string comparison is case-sensitive; lower-casing one would make a
     * different key.
     */
    public final static String IS_COPY = "isCopy";
    // 基本信息
    public final static String TREE_VIEWAP = "treeviewap";
    public final static String MIGRATION_MODEL = "migrationmodel";
    public final static String PROJECT_NUMBER = "projectnumber";
    public final static String PROJECT_NAME = "projectname";
    public final static String PROJECT_STATUS = "projectstatus";
    /**
     * These three begin values share their strings with the field names the migrate processor
     * builder reads from a dmw_project_eas record to fill the context's begin date, begin period
     * year and begin period month.
     */
    public final static String BEGIN_DATE = "begindate";
    public final static String BEGIN_PERIOD_YEAR = "beginperiodyear";
    public final static String BEGIN_PERIOD_MONTH = "beginperiodmonth";
    // 系统备份确认
    public final static String CONFIRM_XH_BACKUP = "confirmxhbackup";

    /**
     * EAS迁移组织范围
     */
    public final static String EAS_ORG_RANGE = "easorgrange";
    /**
     * EAS_ORG_RANGE_F7 and EASORGRANGE_TAG are separate keys from EAS_ORG_RANGE. The _tag value is
     * the field the migrate processor builder reads as the EAS organisation range string.
     */
    public final static String EAS_ORG_RANGE_F7 = "easorgrangef7";

    // 迁移说明
    public final static String MIGRATE_ILLUSTRATE = "migrateillustrate";

    public final static String WIZARD_AP = "wizardap";
    public final static String MIGRATE_SCHEME = "migratescheme";

    public final static String EASORGRANGE_TAG = "easorgrange_tag";
    public final static String TREE_ENTRYENTITY = "treeentryentity";
    public final static String CHECK_TREE_ENTRYENTITY = "checktreeentryentity";
    public final static String MIG_TREE_ENTRYENTITY = "migtreeentryentity";
    /**
     * ENTRY_ENTITY and ENTRYENTITY, declared further down, both hold entryentity, so either
     * constant names the same key.
     */
    public final static String ENTRY_ENTITY = "entryentity";
    public final static String AREA = "area";
    public final static String MODULE = "module";
    public final static String SOURCE_OBJECT = "sourceobject";
    public final static String TARGET_OBJECT = "targetobject";
    public final static String AREA_CHECK = "areacheck";
    public final static String MODULE_CHECK = "modulecheck";
    public final static String MIGRATE_OBJECT_CHECK = "migrateobjectcheck";

    // 迁移校验项列表
    public final static String CHECK_ITEM = "checkitem";
    public final static String MUST_CHECK = "mustcheck";
    public final static String MUST_CHECK_SHOW = "mustcheck_show";
    public final static String MUST = "must";
    public final static String NOT_MUST = "notmust";
    public final static String CHECK_STATUS = "checkstatus";
    public final static String CHECK_DETAIL = "checkdetail";
    /**
     * CHECK_DETAIL's value checkdetail equals the map key the repair processor builder reads.
     * CHECK_DETAIL_TAG, DEAL_DESCRIPTION_TAG and CHECK_RESULT_RESPONSE_TAG add _tag to a base name
     * in the same way as EASORGRANGE_TAG.
     */
    public final static String CHECK_DETAIL_TAG = "checkdetail_tag";
    public final static String DEAL_METHOD = "dealmethod";
    public final static String DEAL_DESCRIPTION = "dealdescription";
    public final static String DEAL_DESCRIPTION_TAG = "dealdescription_tag";
    public final static String CHECK_USER = "checkuser";
    public final static String CHECK_TIME = "checktime";

    // 迁移项映射
    public final static String MIGRATE_OBJECT = "migrateobject";
    /**
     * MIGRATE_OBJECT_ID appends _id to MIGRATE_OBJECT. MIGRATE_OBJECT_EXEC, AREA_EXEC, MODULE_EXEC
     * and SOURCE_OBJECT_EXEC append exec to their base names without an underscore.
     */
    public final static String MIGRATE_OBJECT_ID = "migrateobject_id";
    public final static String MIGRATE_OBJECT_EXEC = "migrateobjectexec";

    // 源和目标方案
    public final static String ISC_SCHEME_TYPE = "schemetype";
    public final static String START_SCHEME = "startscheme";

    // 迁移状态
    public final static String AREA_EXEC = "areaexec";
    public final static String MODULE_EXEC = "moduleexec";
    public final static String INTEGRAT_TYPE = "integrattype";
    public final static String SCHEME = "scheme";

    /**
     * The value dblink does not equal either dblinkid, read by the migrate builder, or dbLinkId,
     * read by the repair builder, so it cannot be used to look up those map entries.
     */
    public final static String DB_LINK = "dblink";

    // 项目ID
    public final static String PROJECT_ID = "projectid";

    public final static String FIELD_KEY = "fieldKey";
    public final static String FIELD_CAPTION = "fieldCaption";

    public final static String GROUP_FIELD_KEY = "groupFieldKey";
    public final static String GROUP_FIELD_NAME = "groupFieldName";
    public final static String SCENE = "scene";

    /**
     * These mode codes are A and B. The repair card codes below reuse A and B for pass and fail,
     * so a stored letter only has meaning together with the field it came from.
     */
    public final static String INIT_MODEL_VALUE = "A";
    public final static String ALL_MODEL_VALUE = "B";

    public final static String COL_FIELD_SUFFIX = "_d";

    public final static String PROJECT_INFO_AP = "projectinfoap";

    // 迁移模式选择字段
    public final static String FLEXAP_PROJECT_NAME = "flexapprojectname";

    // 卡片
    public final static String REINITIALIZE = "reinitializecard";
    public final static String HISTORY_MIGRATION = "historymigrationcard";
    public final static String ALL_IMG = "allimg";
    public final static String INIT_IMG = "initimg";

    public final static String TAB_KEY = "guidecontent";

    // 按钮按标识
    public final static String START_CHECK = "startcheck";
    public final static String START_MIGRATE = "startmigrate";
    public final static String CHECK_BACKGROUND = "checkbackground";
    public final static String MIGRATE_BACKGROUND = "migratebackground";
    public final static String INTERRUPT_CHECK = "interruptcheck";
    public final static String INTERRUPT_MIGRATE = "interruptmigrate";
    public final static String RETRY_CHECK = "retrycheck";
    public final static String RETRY_MIGRATE = "retrymigrate";
    public final static String SAVE_ITEM = "saveitem";

    // 分页
    public final static String TAB_PAGE_MODEL = "tabpageap";
    /**
     * The tab keys run from tabpageap with no digit through tabpageap1 to tabpageap4, so appending
     * an index to tabpageap never yields TAB_PAGE_MODEL.
     */
    public final static String TAB_PAGE_INFO = "tabpageap1";
    public final static String TAB_PAGE_RANGE = "tabpageap2";
    public final static String TAB_PAGE_CHECK = "tabpageap3";
    public final static String TAB_PAGE_EXEC = "tabpageap4";

    // 上一步和下一步
    public final static String BTN_PREV = "btnprev";
    public final static String BTN_NEXT = "btnnext";

    // dblink连通测试, 集成方案维护
    public final static String DBLINK_TEST = "dblinktest";
    public final static String LINK_CONF = "linkconf";
    public final static String SCHEME_MAG = "migrateschememag";

    // 错误信息
    public final static String ERROR_MSG_KEY = "errormsgkey";

    // 按钮标识
    public final static String SAVE_PROJECT = "saveproject";
    public final static String IGNORE_CHECK = "ignorecheck";

    // 表格标识
    public final static String CHECK_OPERATION_COLUMN = "checkoperationcolumn";
    public final static String EXEC_OPERATION_COLUMN = "execoperationcolumn";

    // 日志标识
    public final static String PROJECT_NUMLAB = "projectnumlab";
    public final static String INTERRUPT_CHECK_CONFIRM = "interruptCheckConfirm";
    public final static String PROJECT_NAMELAB = "projectnamelab";
    public final static String EXIST_PROJECT = "existProject";
    public final static String STATUS_LABEL = "statuslabel";
    public final static String COMPLETE_IMAGE = "completeimage";
    public final static String CHECK_STATUS_LAB = "checkstatuslab";
    public final static String EXEC_STATUS_LAB = "execstatuslab";
    public final static String MIGRATE_STATUS = "migratestatus";
    public final static String MIGRATE_DEATIL = "migratedeatil";

    // 常量
    public final static String COLOR = "#FFFFFF";
    public final static String CHECK_TASKID = "checktaskid";
    public final static String EXEC_TASKID = "exectaskid";
    public final static String ISC_EXCUTIONID = "iscexcutionid";
    public final static String MIGRATE_LOG = "migratelog";
    public final static String SPLIT_PANELAP_MSCOPE = "splitpanel_mscope";
    public final static String SPLIT_PANEL_EXEC = "splitpanel_exec";

    // 校验表格行
    public final static String ENTRYENTITY = "entryentity";

    // 修复字段
    public final static String CHECK_REPAIR_TYPE = "checkrepairtype";
    public final static String REPAIR_ILLUST = "repairillust";
    public final static String REPAIR_IDS = "repairids";
    public final static String COMMUNITY = "community";
    public final static String COMMUNITY_SHOW = "community_show";
    public final static String REPAIR_STATUS = "repairstatus";
    public final static String REPAIR_PAGE = "repairpage";
    public final static String IS_SUPPORT_REPAIR = "issupportrepair";
    public static final String REPAIR_COLUMN_SHOW = "repaircolumn_show";
    public static final String REPAIR_COLUMN = "repaircolumn";
    public static final String ONE_KEY_REPAIR = "oneKeyRepair";
    public static final String HANDLE_REPAIR = "handleRepair";
    public static final String REPAIR_LOG_SHOW = "repairlog_show";
    public static final String CONFIRM_NAME = "confirmname";
    public static final String CHECK_ITEM_ENTRIES = "checkItemEntries";
    public static final String ROW = "row";
    public static final String CHECK_ITEM_IDS = "checkitemids";
    public static final String PROGRESS_PERSENT = "progress_persent";
    /**
     * REPAIR_FAILED and REPAIR_COMPLETED are upper-case words, a separate set from the one-letter
     * REPAIR_PASS through REPAIR_PART codes. Comparing a value from one set against a constant
     * from the other never matches.
     */
    public static final String REPAIR_FAILED = "FAILED";
    public static final String REPAIR_COMPLETED = "COMPLETED";
    // 表单标识
    public final static String CHECK_ENTRY_ROW = "checkEntryRow";

    // 校验修复卡片常量
    public final static String REPAIR_PASS = "A";
    /**
     * The card codes run A to D: pass, fail, in progress and partial.
     */
    public final static String REPAIR_FAIL = "B";
    public final static String REPAIR_IN_PROGRESS = "C";
    public final static String REPAIR_PART = "D";
    public final static String REPAIR_JOBID_CACHE = "repair_jobid_cache";

    public final static String CHECK_RESULT_RESPONSE_TAG = "checkResultResponse_tag";

    public final static String SCHEME_ID = "schemeid";
    public final static String SCHEME_NAME = "schemename";

    // 迁移进度
    public final static String MIGOBJ_ENTRYENTITY = "migobjentryentity";
    public final static String KEY_STATUS = "keystatus";
    public final static String SOURCE_OBJECT_EXEC = "sourceobjectexec";
    public final static String EAS_RESULT = "easResult";

    //id转换错误
    public final static String ID_ERR_MSG = "idErrMsg";

    /**
     * The value checkItemLog equals the map key from which the repair builder parses a JSON
     * CheckItemLog.
     */
    public final static String CHECK_ITEM_LOG = "checkItemLog";
    public final static String IS_NEW_CREATE = "isNewCreate";
}
