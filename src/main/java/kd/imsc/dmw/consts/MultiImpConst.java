/*
 * Holds keys for the import task pages. These cover the task entry and its status and count
 * columns, the operation codes, the mapping sub-entry, the panel, button and dialog controls, and
 * the cache and form parameter names, plus one int constant and one table name. It has only static
 * constants, with no state and no required call order. Several values repeat other classes: the
 * entry and sub-entry keys match ImpSchemeConst, CTRL_SCHEME matches MigrateProjectConst.SCHEME,
 * and CTRL_TASK_TARGET_METAS, CTRL_TASK_MODELINFO, CTRL_TASK_MODELINFO_TAG, CTRL_TASK_CREATOR and
 * CTRL_TASK_CREATETIME match ImpSchemeConst header fields.
 */
package kd.imsc.dmw.consts;

/**
 * @description 自定义标签常量类
 */
public class MultiImpConst {

    /**
     * This is text, not a number. "dmw" is also the prefix of form ids in other classes here, such
     * as "dmw_impscheme" and "dmw_importtarget".
     */
    public static final String APPID_DMW ="dmw";

    /**附件面板*/
    public static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /**进度条*/
    public static final String PROGRESS_BAR_AP = "progressbarap";

    /**
     * This is an int, so with integer maths a ratio taken before scaling loses precision: 3 / 4 *
     * 100 is 0, while 3 * 100 / 4 is 75.
     */
    public static final int PROGRESS_FINISHED = 100;

    /**文件迁移方案*/
    public static final String CTRL_SCHEME = "scheme";

    /**分录名称*/
    public static final String CTRL_ENTRYENTITY = "entryentity";
    /**关联单据*/
    public static final String CTRL_ENTRY_BILLENTITY = "billentity";
    /**标准sheet*/
    public static final String CTRL_ENTRY_SOURCESHEET = "sourcesheet";
    /**关联属性名称*/
    public static final String CTRL_ENTRY_FRELPROPFIELDNAME = "relpropname";
    /**导入类型*/
    public static final String CTRL_ENTRY_IMPORTTYPE = "importtype";
    /**关联键字段*/
    public static final String CTRL_ENTRY_REPLACEKEYFIELD = "replacekeyfield";
    /**路由关联*/
    public static final String CTRL_ENTRY_REPLACEKEYWORD = "replacekeyword";
    /**依赖关系*/
    public static final String CTRL_ENTRY_DEPENDENCY = "dependency";
    /**执行状态*/
    public static final String CTRL_ENTRY_EXECSTATUS = "execstatus";
    /**总数字段*/
    public static final String CTRL_ENTRY_DATACOUNT = "cnt";
    /**失败数字段*/
    public static final String CTRL_ENTRY_FAILCOUNT = "failcnt";
    /**失败日志id字段*/
    public static final String CTRL_ENTRY_LOGID = "faillogid";
    /**
     * This has no Javadoc of its own. It is the text column that sits next to the failure columns
     * CTRL_ENTRY_FAILCOUNT and CTRL_ENTRY_LOGID.
     */
    public static final String CTRL_ENTRY_REASON = "failreason";
    /**操作字段*/
    public static final String CTRL_ENTRY_OPERATION = "operationcolumnap";
    /**引入文件*/
    public static final String CTRL_ENTRY_IMPFILE = "impfile";
    /**自定义标签按钮平铺*/
    public static final String CTRL_FLEXPANELAP = "flexpanelap";

    /**任务控制--终止导入*/
    public static final String OP_TASK_TERMINATE = "terminate";
    /**执行任务*/
    public static final String OP_EXECTASK = "exectask";
    /**重新执行任务*/
    public static final String OP_RE_EXECTASK = "re_exectask";
    /**导出失败数据*/
    public static final String OP_EXPORT_FAIL_DATA = "expfaildata";
    /**上传任务条目导入文件*/
    public static final String OP_UPLOAD_ENTRY_IMPFILE = "uploadentryimpfile";
    /**更新导入条目执行的状态*/
    public static final String OP_UPDATEIMPSTATUS = "updateimpstatus";
    /**异步更新导入条目执行的状态*/
    public static final String BAR_UPDATEIMPSTATUS = "bar_updateimpstatus";

    /******************** 映射标签---分录********************/
    /**源数据列字段*/
    public static final String CTRL_SUBENTRY = "subentryentity";
    /**分录字段 导入表格列名*/
    public static final String CTRL_SUBENTRY_FIELDNAME = "fieldname";
    /**
     * This is the column number key, separate from CTRL_SUBENTRY_FIELDNAME above, and has the same
     * value as ImpSchemeConst.SUBENTRYENTITY.FIELDNUMBER.
     */
    public static final String CTRL_SUBENTRY_FIELDNUMBER = "fieldnumber";
    /**分录字段 必填*/
    public static final String CTRL_SUBENTRY_MUSTINPUT = "mustinput";
    /**分录字段 文本字段*/
    public static final String CTRL_SUBENTRY_TEXTFIELD = "textfield";
    /**分录字段 系统值*/
    public static final String CTRL_SUBENTRY_SELECTVALUE = "selectvalue";

    /**
     * The three formula keys share the stem "formula". The tag key appends "_tag", the same
     * pattern used by CTRL_TASK_MODELINFO_TAG.
     */
    public static final String CTRL_SUBENTRY_FORMULADESC = "formuladesc";

    public static final String CTRL_SUBENTRY_FORMULA = "formula";

    public static final String CTRL_SUBENTRY_FORMULA_TAG = "formula_tag";

    /**基础页面的导入目标对象名称*/
    public static final String CTRL_SUBENTRY_STDPARTNAME = "stdpartname";



    /*--------------------------------任务执行界面----------------------------------*/
    /**标准模版url*/
    public static final String CTRL_TASK_TPL_URL = "tasktplurl";
    /**标准模版下载*/
    public static final String CTRL_TASK_DOWNLOAD_TPL = "labeldownloadtpl";
    /**导入状态*/
    public static final String CTRL_TASK_IMPSTATUS = "impstatus";
    /**模板panelap*/
    public static final String CTRL_TASK_TPLPANELAP = "tplpanelap";

    /*-------------------------------标签解析面板------------------------------------*/
    /**目标对象*/
    public static final String CTRL_TASK_TARGET_METAS = "tarmeta";
    /**模板模型信息*/
    public static final String CTRL_TASK_MODELINFO = "modelinfo";
    /** 创建人***/
    public static final String CTRL_TASK_CREATOR = "creator";
    /** 创建时间***/
    public static final String CTRL_TASK_CREATETIME = "createtime";
    /**模板模型信息标签*/
    public static final String CTRL_TASK_MODELINFO_TAG = "modelinfo_tag";
    /**方案修改时间*/
    public static final String CTRL_TASK_SCHEME_MODIFYTIME = "schememodifytime";
    /**异步任务serviceid*/
    public static final String CTRL_TASK_BG_SERVICEID = "serviceid";



    /**查看标签按钮*/
    public static final String CTRL_VIEW_SCHEME_BTN = "viewschemebtn";
    /**更新标签按钮*/
    public static final String CTRL_UPDATE_SCHEME_BTN = "updateshemebtn";
    /**忽略差异按钮*/
    public static final String CTRL_IGNORE_SCHEME_BTN = "ignoreschemebtn";

    /**差异字段表*/
    public static final String CTRL_DIALOG_ENTRY = "fieldsentry";
    /**唯一标示*/
    public static final String CTRL_DIALOG_FIELD_KEY = "field_key";
    /**名称*/
    public static final String CTRL_DIALOG_FIELD_NAME = "field_name";



    /**
     * This is a table name rather than a form or field key. It is lower case with a "t_" prefix,
     * like ENTRY_HRIC_TEMPLATE_ENTRY in InitTemplateConst.
     */
    public static final String TABLE_TASK = "t_dmw_mitask";


    /************常量******************/
    /**任务执行数据--保存任务执行时的进度数据*/
    public static final String CACHE_TASK_EXEC_DATA = "cache_task_exec_data";

    /**数据导入实体标识参数名称*/
    public static final String FORM_PARAM_ENTITY_NUMBER = "entity_number";
    /**数据导入实体的字段信息（导入映射字段）数组参数名称*/
    public static final String FORM_PARAM_ENTITY_FIELDS = "entity_fields";

    public static final String PERM_ITEM_ID_QUERY="47150e89000000ac"; //查询权限点

}
