package kd.imsc.dmw.helper.checker;

import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 数据校验接口
 *
 */
public interface IDataChecker<T> {

    /**
     * 数据校验
     * @param data 数据对象
     * @throws DmwImptException DMW异常
     */
    void dataCheck(T data) throws DmwImptException;
}
