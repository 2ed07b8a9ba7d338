/*
 * Applies bulk task assignment at the end of the save. When the operate option carries a JSON list
 * under "projectdetailid", the dmw_projectdetail records with those ids are loaded, and their
 * collectresultentry rows are aligned with the saved assignment bill's entries. Each assigned
 * reporting org that is missing from a detail gets a new result row with reportstatus "1", and an
 * org that is already present has its reporter replaced. If any detail's project status is "C",
 * the whole batch is aborted. Otherwise the collected details are saved in one call, and a failure
 * of that call is merged into this operation's result.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * @Description 项目任务分配单,按报送单位分配任务人员 保存操作
 */
public class ProjectAuthSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 未传入清单id或无数据时不处理
        if (!operateOption.containsVariable("projectdetailid")
                || CommonUtils.isNull(e.getDataEntities())) {
            return;
        }
        // Only the first data entity is read, and its entries are applied to every listed detail.
        DynamicObject authDynObj = e.getDataEntities()[0];
        DynamicObjectCollection authEntryColl = authDynObj.getDynamicObjectCollection("entryentity");

        List<Long> detailIdList = SerializationUtils
                .fromJsonString(operateOption.getVariableValue("projectdetailid"), List.class);
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("dmw_projectdetail").getDynamicObjectType();
        DynamicObject[] detailDynObjs = BusinessDataServiceHelper.load(detailIdList.toArray(), type);
        List<DynamicObject> saveList = new ArrayList<>(detailDynObjs.length);
        for (DynamicObject detailDynObj : detailDynObjs) {
            // saveList is cleared before the break, so details accepted earlier in the loop are
            // not saved either, and the operation is marked unsuccessful with a message.
            if ("C".equals(DynamicObjectUtils.getString(detailDynObj.getDynamicObject("projectid"), "projectstatus"))) {
                operationResult.setMessage(ResManager.loadKDString("已完成状态项目不可进行任务批量分配。", "ProjectAuthSaveOp_0", "imsc-dmw-platform"));
                operationResult.setSuccess(false);
                saveList.clear();
                break;
            }
            saveList.add(detailDynObj);
            // 任务分配单的报送单位报送人在结果记录中没有分配过，需追行
            DynamicObjectCollection entryColl = detailDynObj.getDynamicObjectCollection("collectresultentry");
            List<Long> reportOrgIdList = entryColl.stream().map(o -> DynamicObjectUtils.getPkValue(o, "reportorgid")).collect(Collectors.toList());
            for (DynamicObject authEntry : authEntryColl) {
                long orgId = DynamicObjectUtils.getPkValue(authEntry, "reportorgid");
                long userId = DynamicObjectUtils.getPkValue(authEntry, "reportorid");
                // A new row's seq is the collection size after addNew, so three existing rows give
                // seq 4. Both the primary key and the object reference are set for the org and the
                // reporter.
                if (!reportOrgIdList.contains(DynamicObjectUtils.getPkValue(authEntry, "reportorgid"))) {
                    // 结果记录中没有该报送单位，追加一行
                    DynamicObject resultEntry = entryColl.addNew();
                    //重置序号
                    resultEntry.set("seq", entryColl.size());
                    // 报送单位
                    DynamicObjectUtils.setDynamicObjectLPkValue(resultEntry, "reportorgid", orgId);
                    resultEntry.set("reportorgid", authEntry.getDynamicObject("reportorgid"));
                    // 报送人
                    DynamicObjectUtils.setDynamicObjectLPkValue(resultEntry, "reportorid", userId);
                    resultEntry.set("reportorid", authEntry.getDynamicObject("reportorid"));
                    // 报送状态
                    resultEntry.set("reportstatus", "1");
                    // Adding the org here means a later assignment row for the same org takes the
                    // else branch and updates the reporter instead of adding a second result row.
                    reportOrgIdList.add(orgId);
                } else {
                    //本次配置存在的报送单位
                    for (DynamicObject resultEntry : entryColl) {
                        // Every result row with this org receives the reporter. When the
                        // assignment bill repeats an org, the last row wins.
                        if (DynamicObjectUtils.getPkValue(resultEntry, "reportorgid") == orgId) {
                            //存在相同报送单位，统一报送人
                            DynamicObjectUtils.setDynamicObjectLPkValue(resultEntry, "reportorid", userId);
                            resultEntry.set("reportorid", authEntry.getDynamicObject("reportorid"));
                        }
                    }
                }
            }
        }

        // Nothing is saved when the batch was aborted or no details were loaded. A successful save
        // leaves operationResult unchanged.
        if (!CommonUtils.isNull(saveList)) {
            OperationResult opResult = SaveServiceHelper.saveOperate("dmw_projectdetail",
                    saveList.toArray(new DynamicObject[saveList.size()]), CommonUtils.getMutexOperateOption(false));
            if (!opResult.isSuccess()) {
                operationResult.mergeOperateResult(opResult);
            }
        }
    }

}
