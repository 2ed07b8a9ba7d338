/*
 * Single entry point that lets MigrateCheckItemTask run microservice and plugin checks the same
 * way.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * 校验检查项执行接口
 *
 */
public interface ICheckItemExec {

    CheckItemLog doCheck();

}
