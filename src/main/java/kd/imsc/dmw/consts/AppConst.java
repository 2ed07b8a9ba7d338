/*
 * Collects shared constants for the dmw application: field and entity keys, operation codes,
 * delimiters, page and flag keys, permission identifiers and colour values. Every field is a
 * literal except USER_HOME, which reads a system property once when the class initialises. The
 * String, char and int literals are constant expressions that are inlined into the code using
 * them, so a change takes effect only after that code is rebuilt. The Integer and Long fields are
 * not constant expressions, so they are read at run time instead.
 */
package kd.imsc.dmw.consts;

/**
 * @description: 应用常量定义
 */
public class AppConst {

    /**
     * 业务应用ID
     */
    public static final String BIZAPPID = "bizappid";

    /**
     * 字符串零
     */
    public static final String STR_ZERO = "0";

    /**
     * 字符逗号
     */
    public static final String COMMA = ",";

    /**
     * 启用
     */
    public static final String ENABLED = "1";

    /**
     * 禁用
     */
    public static final String DISABLED = "0";

    /**
     * 逻辑操作－保存
     */
    public static final String SAVE = "A";

    /**
     * 逻辑操作－提交
     */
    public static final String SUBMIT = "B";

    /**
     * 逻辑操作－审核
     */
    public static final String AUDIT = "C";

    /**
     * 字符分隔符(逗号)
     */
    public static final char COMMA_CHAR = ',';

    /**
     * int 零
     */
    public static final int INT_ZERO = 0;

    /**
     * int 一
     */
    public static final int INT_ONE = 1;


    /**
     * 用户F7
     */
    public static final String BOS_USER_F7 = "hric_bosuserlayout";

    /**
     * 应用ID
     */
    public static final String APPID = "dmw";

    /**
     * 云
     */
    public static final String ROUTE_KEY = "imsc";

    /**
     * 协同迁移平台APPMETAID
     */
    public static final String APPMETAID = "2WJ6SB0XBM3L";

    /**
     * ID
     */
    public static final String ID = "id";

    /**
     * number
     */
    public static final String NUMBER = "number";

    /**
     * name
     */
    public static final String NAME = "name";

    /**
     * enable
     */
    public static final String ENABLE = "enable";

    /**
     * status
     */
    public static final String STATUS = "status";

    /**
     * description
     */
    public static final String DESCRIPTION = "description";

    /**
     * seq
     */
    public static final String SEQ = "seq";

    /**
     * hric 用户性别
     */
    public static final String BOS_USER_GENDER = "gender";

    /**
     * A truly empty string of length 0; contrast with EMPTY_STRING below.
     */
    public static final String EMPTY = "";

    /**
     * Despite the name this is one space character, length 1, so it is not interchangeable with
     * EMPTY or with an isEmpty check.
     */
    public static final String EMPTY_STRING = " ";

    /**
     * A regular expression matching '#' followed by exactly one character of any kind except a
     * line terminator, so "a#1b".split(GROUP_SPLIT) yields "a" and "b". The separator and its
     * following character are both removed.
     */
    public static final String GROUP_SPLIT = "\\#.{1}";

    public static final String BASE_CONFIG_CACHEKEY_PREFIX = "base_config_key";

    /**
     * With WHY and EQUAL, these are the three delimiters of a URL query string such as
     * path?a=1&b=2.
     */
    public static final String SEPARATOR = "&";

    public static final String WHY = "?";

    public static final String EQUAL = "=";

    public static final String PHONE = "phone";

    public static final String DISCARD_TASK = "discardTask";

    public static final String LEFT_BRACKET = "(";

    public static final String RIGHT_BRACKET = ")";

    public static final String PAGE_RESOURCE = "pageResource";

    public static final String PAGE_LINK_TYPE = "pageLinkType";

    public static final String INIT_BATCH = "initbatch";

    public static final String SHORT_HORIZONTAL_LINE = "-";

    /**
     * The suffix "_l" as it stands.
     */
    public static final String MULILANG_SUFFIX = "_l";

    /**
     * 引用
     */
    public static final String FBASEDATAID = "fbasedataid";

    /**
     * 引用id
     */
    public static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * 导入模板
     */
    public static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";

    /**
     * 用户自定义条件查询
     */
    public static final String ADV_CON_TOOL_BAR_RAP = "advcontoolbarap";
    /**
     * Same value as AttachmentConst.UTF8; the two fields are independent, so editing one does not
     * change the other.
     */
    public static final String UTF_8 = "UTF-8";

    public static final String BASEDATA_PKID = "pkid";

    public static final String FIELD_SUFFIX_TAG = "_tag";

    public static final String KEY_DATA = "data";

    public static final String KEY_ALIAS = "aliasMapping";

    /**
     * 引用字段前缀
     */
    public static final String SYMBLE_AT = "@";

    public final static String BOS_LIST = "bos_list";

    public final static String BOS_TREELIST = "bos_treelist";

    public final static String HRIC_INNERLIST = "hric_innerlist";

    public static final String DATA_SOURCE = "datasource";

    public static final String OPERATEKEY_RETRY = "retry";

    public static final String PERCENT = "%";

    public static final String CHINESE_SEPARATE = "、";

    public static final String HRIC_INIT_CALLBACK_QUEUE = "hric_init_callback_queue";

    /**
     * Holds the same value as CLOUD below, but each is a separate literal.
     */
    public static final String REGION_HRMP = "hrmp";

    public static final String LOWERCASE_LETTER_A = "a";

    public static final String CLOUD = "hrmp";

    public static final String APPID_HRCS = "hrcs";

    public static final String PERM_COPY = "4730fc9f000020ae";

    public static final String PERM_SHOW_ALL_LOG = "2DA5R551WK78";

    /**
     * Boxed Integer rather than int, so it is unboxed wherever an int is needed and cannot serve
     * as a switch case label.
     */
    public static final Integer LIST_SIZE = 10;

    /**
     * Boxed like LIST_SIZE; a value of 16 given as an initial map capacity is a power of two.
     */
    public static final Integer MAP_SIZE = 16;

    public static final Integer INT_FIVE = 5;

    public static final String IS_PLAN_JUMP = "isPlanJump";

    public static final String PLAN = "plan";

    public static final String TASK = "task";

    /**
     * Same letter as SAVE, so a value of "A" cannot tell the two meanings apart without context.
     */
    public static final String INIT_FINISH_A = "A";

    public static final String FLAG_IMPLITEM = "implitem";

    public static final String FLAG_INITTASK = "inittask";

    public static final String NEW_ADD = "newAdd";

    public static final String REPEAT_OPENING = "RepeatOpening";

    /**
     * A line feed only, with no carriage return before it.
     */
    public static final String ENTER = "\n";

    public static final String TEXTFIELD = "textareafield";

    public static final String WF_MSG_CENTER = "wf_msg_center";

    public static final String IS_COPY = "iscopy";
    public static final String HOME_QFILTER_SCHEME = "home_qfilter_scheme";
    public static final String FID = "fid";

    public static final String BIZAPPIDS = "bizappids";

    public static final String BIZERROR_INFO = "bizErrorInfo";

    public static final String STR_FOUR = "4";

    public static final String STR_FIVE = "5";

    /**
     * Boxed Long; comparing it to another Long with == compares references, so equals is needed
     * for value comparison.
     */
    public static final Long LONG_ONE = 1L;
    /**
     * The key "themeColor" precedes a run of colour literals; each colour below is a six-digit
     * hexadecimal RGB string with a leading '#', where "#FFFFFF" is white.
     */
    public static final String DEFAULT = "themeColor";
    public static final String WHITE = "#FFFFFF";
    public static final String DARKGREY = "#666666";
    public static final String BLUE_TWO = "#40A9FF";
    public static final String CYAN = "#45DAD1";
    public static final String LIGHT_RED = "#F57582";
    public static final String RED = "#FB2323";
    public static final String GREEN = "#1BA854";
    public static final String LIGHT_GREEN = "#00CC06";
    public static final String BLUE = "#276FF5";
    public static final String PINK = "#F273B5";
    public static final String YELLOW = "#FBC53D";
    public static final String ORANGE = "#F9752A";
    public static final String BLUE_THREE = "#6682F5";
    public static final String PALEORANGE = "#FF991C";
    public static final String ISTEMPLATE = "istemplate";
    public static final String CODENUMBER = "codenumber";
    public static final String BILLTYPE = "billtype";
    public static final String WORKFLOW = "workflow";
    public static final String BOTP = "botp";
    public static final String VOUCHER = "voucher";
    /**
     * Read once during class initialisation, so later changes to the "user.home" property are not
     * seen. It is null if the property is not set.
     */
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String DOWNLOADPATH = "VENDORDOWNLOAD";

}
