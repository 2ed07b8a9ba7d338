/*
 * Runs a platform operation on one or more data objects through OperationServiceHelper, with a
 * fixed set of option variables. The same four variables are set, to the same values, in both
 * overloads. getErrDetail flattens an OperationResult into one error string.
 */
package kd.imsc.dmw.utils;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationUtils {
	/*
	 * 单个单据操作
	 */
	public static OperationResult OperateSingleDynamic(String operationKey, String entityNumber, DynamicObject dataEntities) {
		OperateOption option = OperateOption.create();
		// Option variables are strings, so the flags are stored as "true" and "false".
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("WF", String.valueOf(false));
		option.setVariableValue("ignoreValidation", String.valueOf(false)); //是否忽略校验
		return OperationServiceHelper.executeOperate(operationKey, entityNumber, new DynamicObject[] {dataEntities}, option);
	}

    /***
     *
     * @描述: 批量单据操作
     * @Param: 批量操作（单据之间没有关系）
     */
    public static OperationResult OperateSingleDynamic(String operationKey, String entityNumber, Collection<DynamicObject> dataEntities) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(false)); //是否忽略校验
		// The collection is copied into an array in iteration order and sent as a single batch
		// call.
		DynamicObject[] objects = dataEntities.toArray(new DynamicObject[dataEntities.size()]);
		return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
    }

	/**
	 * 获取错误描述
	 *
	 * @param optResult
	 */
	public static String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		errDetail.append(optResult.getMessage());
		// Messages are joined with no separator after the top-level message; a null message is
		// appended as the text "null" by StringBuilder.
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage());
		}
		return errDetail.toString();
	}
}
