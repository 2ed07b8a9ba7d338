package kd.imsc.dmw.engine.eas.core.plugin;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 迁移检查项
 */
public interface IMigrateCheckItemPlugin {

    /**
     * 迁移检查项
     * @param param 参数
     * @return 检查项
     */
    CheckItemLog doExecute(CheckItemPluginParam param);
}
