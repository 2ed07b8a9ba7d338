package kd.imsc.dmw.consts;

/**
 * TYPE holds TYPE_AREA ("A") for a domain node or TYPE_MODULE ("B") for a module. PARENT points
 * from a module to its domain.
 */
public class ModuleConst {
    /**排序号*/
    public static final String SORT_NUM = "sortnum";

    /**编码*/
    public static final String NUMBER = "number";

    /**类型*/
    public static final String TYPE = "type";

    /**依赖模块*/
    public static final String RELY_MODULE = "relymodule";

    /**业务应用*/
    public static final String BIZAPP = "bizapp";

    /**所属领域*/
    public static final String PARENT = "parent";

    /**领域*/
    public static final String TYPE_AREA = "A";
    /**模块*/
    public static final String TYPE_MODULE = "B";

    /**模块是否支持单据初始化*/
    public static final String ISSUPPORT_INIT = "issupportinit";
    /**模块是否支持全量集成*/
    public static final String ISSUPPORT_ALL = "issupportall";

}
