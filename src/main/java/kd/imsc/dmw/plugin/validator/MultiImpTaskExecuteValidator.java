/*
 * Validates the execute operation on import tasks. A task whose impstatus equals the executing
 * status gets an error and is skipped. For each other task, the target form id of every entry's
 * billentity is collected into a list keyed by the task id. The map is then written as JSON into
 * the option variable cache_task_exec_data, so later operation code sees only the tasks not
 * rejected here.
 */
package kd.imsc.dmw.plugin.validator;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * 执行任务校验：执行中的任务不能再执行；可执行的任务及其业务对象记入操作参数 cache_task_exec_data
 */
public class MultiImpTaskExecuteValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<String, List<String>> execData = new HashMap<>(8);
        for (ExtendedDataEntity extended : getDataEntities()) {
            DynamicObject task = extended.getDataEntity();
            if (MultiImpTaskStatusEnum.EXECUTING.getStatus().equals(task.getString("impstatus"))) {
                addErrorMessage(extended, ResManager.loadKDString("任务正在执行中，不能重复执行。", "MultiImpTaskExecuteValidator_0", "imsc-dmw-platform"));
                continue;
            }
            List<String> formIds = new ArrayList<>();
            for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
                formIds.add(DynamicObjectUtils.getString(entry, "billentity.target_formid"));
            }
            execData.put(task.getString("id"), formIds);
        }
        // Set even when every task is rejected; the value is then the empty JSON object {}.
        getOption().setVariableValue("cache_task_exec_data", JSON.toJSONString(execData));
    }
}
