package kd.imsc.dmw.consts;

/**
 * @description 实体常量
 */
public class EntityConstant {
    /**
     * 快速导入向导单据
     */
    public static final String IPTM_INIT_QUICK_IMPT_WIZ = "dmw_initquickimpwiz";

    /**
     * 辅助资料详情实体
     */
    public static final String BOS_ASSISTANT_DATA = "bos_assistantdata_detail";

    /**
     * 单据类型
     */
    public static final String BOS_BILL_TYPE = "bos_billtype";

    /**
     * 物料分组
     */
    public static final String BD_MATERIAL_GROUP = "bd_materialgroup";

    /**
     * 组织
     */
    public static final String BOS_ORG = "bos_org";

    /**
     * 操作员
     */
    public static final String BD_OPERATOR = "bd_operator";

    /**
     * 操作员自定义分组
     */
    public static final String BD_OPERATOR_GROUP = "bd_operatorgroup";

    /**
     * 用户
     */
    public static final String BOS_USER = "bos_user";

    /**
     * 科目主视图
     */
    public static final String BD_ACCOUNTVIEW = "bd_accountview";

    /**
     * 快速导入字段设置向导单据
     */
    public static final String IPTM_QUICK_IMPFIELD_SETTING = "dmw_quickimpfieldsetting";

    /**
     * 组织架构
     */
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * 组织模式
     */
    public static final String BOS_ORG_PATTERN = "bos_org_pattern";


    /**
     * 科目表
     */
    public static final String BD_ACCOUNTING_SYS_BASE = "bd_accountingsys_base";
    /**
     * 币别
     */
    public static final String BD_CURRENCY = "bd_currency";

	/**
     * 映射方案
     */
    public static final String IPTM_MAPPING_SCHEME = "dmw_mappingscheme";
    /**
     * 基础资料集配置项
     */
    public static final String IPTM_BDS_CONFIG = "dmw_bds_config";

    /**
     * 基础资料集配置项引用
     */
    public static final String IPTM_BDS_CONFIGREF = "dmw_bds_configref";

    /**
     * 开发平台业务云
     */
    public static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    /**
     * 客户
     */
    public static final String BD_CUSTOMER = "bd_customer";

    /**
     * 供应商
     */
    public static final String BD_SUPPLIER = "bd_supplier";

    /**
     * 方案实体
     */
    public static final String DMW_SCHEME = "dmw_impscheme";

    /**
     * 导入任务
     */
    public static final String DMW_IMPTASK = "dmw_imptask";

    /**
     * 执行结果报告
     */
    public static final String DMW_TASK_EXCUTE_REPORT= "dmw_task_excute_report";

    /**
     * 目标元数据字段
     */
    public static final String DMW_ENTITY_FIELDS="dmw_entity_fields";
}
