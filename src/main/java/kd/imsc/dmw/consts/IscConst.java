/*
 * Holds keys for the isc_* entities and their fields, plus two int constants. DEFAULT_TIMEOUT
 * works out to 5*60*1000 = 300000 milliseconds, which is five minutes and far below the int limit.
 * INDEX_THREE is a bare 3 with no unit.
 */
package kd.imsc.dmw.consts;

public class IscConst {
    /*
     * 数据库连接链接
     */
    public static final String ISC_DATABASE_LINK  = "isc_database_link";
    /*
     * 数据库连接链接编码
     */
    public static final String NUMBER  = "number";
    

    /*
     * 数据复制触发器
     */
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    /*
     * 数据复制方案
     */
    public static final String ISC_DATA_COPY = "isc_data_copy";
    /*
     * 数据复制执行
     */
    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
    
    
    /** 组织抽离主键字段-父字段 */
    public static final String PARENT_FIELD = "parent_field";
    /** 默认根节点父id */
    public static final String DEFAULT_ROOT_PARENT = "default_root_parent";
    /** 根节点条件 */
    public static final String ROOT_NODE_CRETERIA = "root_node_creteria";

    /**
     * 默认连接超时：毫秒
     */
    public static final int DEFAULT_TIMEOUT = 5*60*1000;

    public static final int INDEX_THREE = 3;
    /**
     * 数据库类型
     */
    public static final String DATABASE_TYPE = "database_type";
}
