package kd.imsc.dmw.engine.eas.core.plugin;

import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;

/**
 * Extension point for a custom repair scheme; each implementation builds its own RepairResponse.
 */
public interface ICheckRepairPlugin {

    /**
     * 自定义修复方案
     * @param param 参数
     * @return 响应
     */
    RepairResponse doExecute(RepairPluginParam param);
}
