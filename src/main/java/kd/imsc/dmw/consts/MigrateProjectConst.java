/*
 * Names the keys of the migration project form, such as header fields, the execution and check
 * tree entries and background task ids, together with single-letter status codes. Two code sets
 * share this class: check codes NOT_START to IGNORE_CHECK run "A" to "E", and migration codes
 * MIGRATING to MIGRATE_PART_PASS run "E" to "H". Because "E" is in both sets, a status letter can
 * only be read correctly if you know which field it came from.
 */
package kd.imsc.dmw.consts;

public class MigrateProjectConst {
	public static final String CREATOR = "creator";
    public static final String ID = "id";
    public static final String SEQ = "seq";

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PROJECT_STATUS = "projectstatus";
    public static final String BEGIN_DATE = "begindate";
    public static final String BEGIN_PERIOD_YEAR = "beginperiodyear";
    public static final String BEGIN_PERIOD_MONTH = "beginperiodmonth";
    public static final String MIGRATION_MODEL = "migrationmodel";

    public static final String CONFIRM_EAS_BACKUP = "confirmeasbackup";
    public static final String CONFIRM_XH_BACKUP = "confirmxhbackup";
    public static final String CONFIRM_PEOPLE = "confirmpeople";
    public static final String CONFIRM_DATE = "confirmdate";
    public static final String MIGRATE_ILLUSTRATE = "migrateillustrate";

    public static final String MIGRATE_SCHEME = "migratescheme";
    /**
     * Same text as InitTemplateConst.TREE_ENTRY_ENTITY. The check tree uses its own separate key,
     * CHECK_TREE_ENTRYENTITY.
     */
    public static final String EXEC_TREE_ENTRYENTITY = "treeentryentity";

    public static final String CHECK_TREE_ENTRYENTITY = "checktreeentryentity";
    public static final String AREA = "area";
    public static final String MODULE = "module";
    public static final String SOURCE_OBJECT = "sourceobject";
    public static final String TARGET_OBJECT = "targetobject";
    /**
     * ISC_SCHEME_TYPE further down holds the same "integrattype" text, so both constants name one
     * key.
     */
    public static final String INTEGRAT_TYPE = "integrattype";
    public static final String SCHEME = "scheme";
    public static final String AREA_CHECK = "areacheck";
    public static final String MODULE_CHECK = "modulecheck";
    public static final String MIGRATE_OBJECT_CHECK = "migrateobjectcheck";
    public static final String CHECK_ITEM = "checkitem";
    public static final String CHECK_STATUS = "checkstatus";
    public static final String CHECK_DETAIL= "checkdetail";
    /**
     * The value is CHECK_DETAIL with "_tag" appended, and DEAL_DESCRIPTION_TAG follows the same
     * pattern with DEAL_DESCRIPTION.
     */
    public static final String CHECK_DETAIL_TAG= "checkdetail_tag";
    public static final String DEAL_METHOD= "dealmethod";
    public static final String DEAL_DESCRIPTION= "dealdescription";
    public static final String DEAL_DESCRIPTION_TAG= "dealdescription_tag";
    public static final String CHECK_USER= "checkuser";
    public static final String CHECK_TIME= "checktime";

    public static final String MIGRATE_OBJECT = "migrateobject";
    public static final String MIGRATE_OBJECT_EXEC = "migrateobjectexec";
    public static final String AREA_EXEC = "areaexec";
    public static final String MODULE_EXEC = "moduleexec";
    public static final String DB_LINK = "dblink";
    public static final String PROJECT_ID = "projectid";
    public static final String SCENE = "scene";

    /**
     * The codes are Strings. A value read back from a record may be a different object from this
     * constant, so compare with equals and not with ==.
     */
    public static final String NOT_START = "A";
    
    public static final String CHECK_IN = "B";
    public static final String CHECK_NO_PASS = "C";
    public static final String CHECK_PASS = "D";
    public static final String IGNORE_CHECK = "E";

    /**
     * Same value "E" as IGNORE_CHECK, so comparing a status to either constant also matches the
     * other.
     */
    public static final String MIGRATING = "E";
    public static final String MIGRATE_FAIL = "F";
    public static final String MIGRATE_PASS = "G";
    /**
     * This is the last code in the migration set, so the letters in this class span "A" to "H".
     */
    public static final String MIGRATE_PART_PASS = "H";
    
    /**迁移状态*/
    public static final String MIGRATE_STATUS = "migratestatus";

    /**迁移错误信息*/
    public static final String MIGRATE_ERROR = "errormessage";

    /**迁移日志*/
    public static final String MIGRATE_LOG = "migratelog";

    /**自动检查后台任务标识*/
    public static final String CHECK_TASKID = "checktaskid";
    
    /**临时导入方案执行后台任务标识*/
    public static final String EXEC_TASKID = "exectaskid";

    /**集成方案类型*/
    public static final String ISC_SCHEME_TYPE = "integrattype";

    /**临时导入方案*/
    public static final String START_SCHEME = "startscheme";
    
    /**关联集成执行id*/
    public static final String ISC_EXCUTIONID = "iscexcutionid";
}
