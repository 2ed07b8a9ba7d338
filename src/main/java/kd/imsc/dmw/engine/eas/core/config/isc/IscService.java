package kd.imsc.dmw.engine.eas.core.config.isc;

import java.util.List;
import java.util.Map;

import kd.imsc.dmw.engine.eas.core.model.IscDataResult;

/**
 * 集成云服务
 */
public interface IscService {

    /**
     * 初始化连接(集成云：数据库链接初始化)
     */
    default void getConnect() {
    }

    /**
     * The default returns null. Implementations return the remote connection test result.
     */
    default Map<String, Object> testConnect() {
        return null;
    }

    /**
     * 执行查询sql
     *
     * @param sql        查询sql
     * @param param      参数
     * @param paramTypes 参数类型
     */
    Object executeQuerySql(String sql, List<Object> param, List<Integer> paramTypes, long secondsOut);

    /**
     * 执行集成流程
     *
     * @param flowNumber 流程编码
     * @param params     参数
     * @return 调用结果的 JSON 字符串
     */
    Object executeFlow(String flowNumber, Map<String, Object> params);

    /**
     * 执行更新sql
     *
     * @param updateSql 更新sql
     */
    IscDataResult executeUpdateSql(String updateSql);

    /**
     * 分页查询
     *
     * @param isReturnId 为 true 时只返回 fid
     */
    List<Object> pageQuery(String sql, boolean isReturnId);

    /**
     * 根据模版sql查询
     *
     * @param templateSql 模版sql
     * @param countSql    总数Sql
     */
    List<Map<String, Object>> pageQuery(String templateSql, String countSql, List<Object> param, List<Integer> paramTypes, long secondsOut);
}
