package kd.imsc.dmw.engine.eas.action.impl.repair;

import kd.imsc.dmw.engine.eas.core.model.RepairResponse;

/**
 * 修复的执行接口
 */
public interface IRepairExec {
    /**
     * 执行修复
     */
   RepairResponse doRepair();
}
