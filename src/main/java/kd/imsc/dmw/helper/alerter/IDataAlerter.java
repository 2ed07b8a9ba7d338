package kd.imsc.dmw.helper.alerter;

import java.util.List;

/**
 * 任务数据告警接口
 *
 */
public interface IDataAlerter<T, R> {


    /**
     * 数据告警
     * @param data 告警数据
     * @return R 告警信息
     */
    R dataAlert(T data);


    /**
     * 全局告警信息
     * @param alertMsgList 告警信息集合
     * @return String 全局告警信息
     */
    String alertFormat(List<String> alertMsgList);
}
