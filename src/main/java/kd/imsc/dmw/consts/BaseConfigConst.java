/*
 * Names the hric_baseconfig table and three of its fields. It also holds the string keys of
 * configuration parameters: default page size, maximum code-generation attempts, thread count, a
 * completion callback class and maximum cost time.
 */
package kd.imsc.dmw.consts;

/**
 * 基础配置常量类
 */
public class BaseConfigConst {
    //基础配置表
    public static final String HRIC_BASECONFIG = "hric_baseconfig";

    /**
     * value, valueenc and useenc are field names, kept as they stand.
     */
    public static final String VALUE = "value";

    public static final String VALUEENC = "valueenc";

    public static final String USEENC = "useenc";

    // global.default.pagesize 参数的 key
    public static final String GLOBAL_DEFAULT_PAGESIZE = "global.default.pagesize";
    // 编码生成最大尝试次数
    public static final String MAX_ID_GENERATE_TIMES = "max.id.generate.times";
    public static final String MAX_THREAD_COUNT = "max.thread.count";
    // 初始化计划或任务完成后的回调类
    public static final String EXECTASK_CALLBACK_CLASS_INITPLANORTASKFINISH = "exectask.callback.class.initplanortaskfinish";
    /**
     * 执行最大耗时参数的 key
     */
    public static final String MAX_COST_TIME = "max.cost.time";
}
