/*
 * Collects keys for the init template pages: form and entity ids, table names, button keys and the
 * field keys of the tree entry. It has only constants, with no methods and no shared state.
 * TREEENTRY_PROPERTIES is one literal that lists seven names separated by a comma and a space:
 * number, intermediatetable, uniqueString, entitynumber, groupfield, pid and numberalias. Six of
 * these also exist as separate constants further down, so renaming one of those fields means
 * editing the list text as well.
 */
package kd.imsc.dmw.consts;

public class InitTemplateConst {
    /**
     * 初始化引入模板表单标识
     */
    public static final String PAGE_INIT_TEMPLATE = "hric_initinducttp";
    /**
     * 实体对象
     */
    public static final String PAGE_ENTITY_OBJECT = "bos_entityobject";
    /**
     * 引入原BOS引入模板
     */
    public static final String PAGE_BOS_IMPORT_TEMPLATE = "bos_importtemplate";
    /**
     * 引入模板分录表
     */
    public static final String ENTRY_BAS_IMPORT_TEMPLATE_ENTRY = "T_BAS_IMPORTTEMPLATEENTRY";
    /**
     * 初始化引入模板分录表
     */
    public static final String ENTRY_HRIC_TEMPLATE_ENTRY = "t_hric_initimporttpentry";
    /**
     * This is a char, not a String. TABLE_PREFIX contains this same character, so splitting
     * "dmw_0abc" on "_" gives "dmw" and "0abc", not the whole prefix as one piece.
     */
    public static final char SPLIT_FULL_NAME_CHAR ='_';
    public static final String TABLE_PREFIX = "dmw_0";
    /**
     * 模板下载操作
     */
    public static final String BTN_DOWNLOAD = "btndownload";
    /**
     * 查看日志
     */
    public static final String BTN_SHOW_LOG = "showlog";
    /**
     * 移动分录操作2个
     */
    public static final String BTN_MOVE_UP = "entryup";
    public static final String BTN_MOVE_DOWN = "entrydown";
    /**
     * 单据头
     */
    public static final String BILL_HEAD = "billhead";
    /**
     * BOS结构树分录
     */
    public static final String TREEENTRY_PROPERTIES = "number, intermediatetable, uniqueString, entitynumber, groupfield, pid, numberalias";
    
    /**
     * 实体对象作用域
     */
    public static final String ENTITY_OBJ_SCOPE = "entityobjscope";
    
    //业务应用标识
    public static final String BIZ_APP_ID = "bizappid";
    //分组类型
    public static final String BIZ_AREA = "group";
    //业务子领域
    public static final String BIZ_SUB_AREA = "bizsubarea";

    /**
     * 分录
     */
    public static final String TREE_ENTRY_ENTITY = "treeentryentity";
    /**
     * 中间表
     */
    public static final String INTER_MEDIATE_TABLE = "intermediatetable";
    /**
     * 唯一标识
     */
    public static final String UNIQUE_STRING = "uniqueString";
    /**
     * 分组类型
     */
    public static final String GROUP_FIELD = "groupfield";
    /**
     * 是否引入
     */
    public static final String IS_IMPORT = "isimport";
    /**
     * 是否必填
     */
    public static final String IS_MUST_INPUT = "ismustinput";
    /**
     * 是否校验存在
     */
    public static final String IS_VALIDATE_EXIST = "isvalidateexist";
    /**
     * 实体描述
     */
    public static final String ENTITY_DESCRIPTION = "entitydescription";
    /**
     * 属性
     */
    public static final String IMPORT_PROP = "importprop";
    /**
     * 是否单据头
     */
    public static final String IS_TABLE_HEAD = "istablehead";
    /**
     * 实体名称
     */
    public static final String ENTITY_NAME = "entityname";
    /**
     * 实体编码
     */
    public static final String ENTITY_NUMBER = "entitynumber";
    /**
     * 编码别名
     */
    public static final String NUMBER_ALIAS = "numberalias";
    /**
     * 引入模板id
     */
    public static final String IMPORT_TEMPLATE_ID = "importtemplateid";
    /**
     * 是否属性
     */
    public static final String IS_FIELD = "isfield";
    /**
     * 是否基础资料
     */
    public static final String IS_BASE_DATA = "isbasedata";
    /**
     * 父节点
     */
    public static final String PID = "pid";
    /**
     * These begin with a dot, so concatenating one after another key gives a dotted name. For
     * example, TREE_ENTRY_ENTITY + PID_1 is "treeentryentity.pid", and ID_1 gives a name ending in
     * ".id" the same way.
     */
    public static final String PID_1 = ".pid";
    public static final String ID_1 = ".id";
    /**
     * 生成表的时间
     */
    public static final String GENERATE_TABLE_TIME = "generatetabletime";
    /**
     * Same text as MigrateProjectConst.SEQ.
     */
    public static final String SEQ = "seq";
}
