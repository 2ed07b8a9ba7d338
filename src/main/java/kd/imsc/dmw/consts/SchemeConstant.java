/*
 * Short keys, several of them abbreviated (for example "import_t_info", "s_g_id" and "e_r"),
 * together with form and operation ids and underscore-prefixed suffixes. There are only constants
 * and nothing is computed here.
 */
package kd.imsc.dmw.consts;

public class SchemeConstant {
    public static final String IMPORT_TARGET = "import_target";
    // 用户选择的模板信息
    public static final String IMPORT_TEM_INFO = "import_t_info";
    // 新增界面中字段映射的信息
    public static final String IMPORT_MAPPING_INFO = "imp_m_info";
    public static final String SCHEME_GUIDE_ID = "s_g_id";
    // 新增导入任务的目标单据及对应标准导入模板信息
    public static final String STD_IMPORT_TARGET_TASK = "std_im_t_t";
    // 导入任务Id
    public static final String IMPORT_TASK_ID = "im_t_id";
    public static final String IMPORT = "tblimport";
    public static final String EXPORT = "tblexport";
    // 执行结果 e_r
    public static final String EXPORT_RESULT = "e_r";
    /**
     * Uses the same "dmw_" prefix as the FORMID values in SchemeMappingOpConst.
     */
    public static final String IMPORT_FORM_ID = "dmw_scheme_import";
    public static final String NEWONE = "newone";
    public static final String MODIFYONE = "modifyone";
    public static final String CREATETASK = "createtask";
    public static final String SHARE = "share";
    public static final String PRIVATE = "private";
    public static final String OPENCLOUDSCHEME = "opencloudscheme";

    /**
     * These values start with "_", so appending one to another string leaves a separator, for
     * example "abc" + SHEET_KEY gives "abc_sheet".
     */
    public static final String SHEET_KEY = "_sheet";
    public static final String SHEET_RELE_KEY = "_sheet_rele";
    public static final String IMPORT_RELE_KEY = "_import_rele";

    public static final String IMPORT_WAY_KEY = "_import_way";

    public static final String EXCEL_FIELD_MAP_KEY = "_excel_field_map";
    public static final String FORMULADESC_MAP_KEY = "_formuladesc_field_map";

    public static final String SHEET_COMBOS_CHANGE = "_sheet_combos";
}
