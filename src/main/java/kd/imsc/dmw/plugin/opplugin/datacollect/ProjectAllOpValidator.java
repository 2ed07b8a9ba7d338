/*
 * Validates the project-dimension data collection bill for save, delete and the "taskfinish"
 * operation. Each check compares the bill's "entryentity" rows either with related rows returned
 * by ProjectAllBaseUtil.queryJoinImportResultList or with dmw_projectdetail records whose result
 * entry has reportstatus "1", and it matches rows by primary key id. Save reports rows with a
 * missing template and any changed or removed row that already has related data. Delete blocks
 * bills whose rows have related data. Taskfinish only warns, and it does so only when no earlier
 * error exists. Problems are recorded per data entity through addErrorMessage or addWarningMessage
 * and are not thrown.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @Description 数据收集（项目维度）操作校验器
 */
@SuppressWarnings("unchecked")
public class ProjectAllOpValidator extends AbstractImbdValidator {

    /**
     * Runs checkDataTemplate over all bills first. It then checks each bill for edited rows and
     * deleted rows and reports them in two separate messages, so one bill can receive both.
     */
    @Override
    public void save(ExtendedDataEntity[] datas) {
        // 校验数据模板
        checkDataTemplate(datas);
        String msg = ResManager.loadKDString("“收集对象清单”第“%s”行，当前任务已经提报数据，不允许修改。", "ProjectAllOpValidator_0", "imsc-dmw-platform");
        String deleteMsg = ResManager.loadKDString("“收集对象清单”第“%s”行，当前任务已经提报数据，不允许删除。", "ProjectAllOpValidator_1", "imsc-dmw-platform");
        for (ExtendedDataEntity data : datas) {
            DynamicObject dynObj = data.getDataEntity();
            DynamicObjectCollection newEntryColl = dynObj.getDynamicObjectCollection("entryentity");
            // 存在有效字段的有效关联子记录
            DynamicObjectCollection billOldEntryColl = ProjectAllBaseUtil.queryJoinImportResultList(Collections.singletonList(dynObj));
            // An empty result means no row of this bill has related data, so edits and deletions
            // are not restricted for it.
            if (CommonUtils.isNull(billOldEntryColl)) {
                // 无关联子记录，不存在修改行
                continue;
            }

            // 修改过的记录
            StringBuilder seqStr = getEditDataMsg(newEntryColl, billOldEntryColl);
            // getEditDataMsg leaves a comma after each sequence, for example "2,5,". The last
            // character is dropped to give "2,5", which is formatted into 第“2,5”行.
            if (seqStr.length() > 0) {
                seqStr.deleteCharAt(seqStr.length() - 1);
                this.addErrorMessage(data, String.format(msg, seqStr));
            }

            // 删除过的记录
            seqStr.setLength(0);
            // The same builder is reused after being cleared. An old row whose id no longer
            // appears among the submitted entries has been removed, so its stored entryseq is
            // reported. Rows that getEditDataMsg already took out of billOldEntryColl are not
            // scanned here.
            for (DynamicObject oldEntryObj : billOldEntryColl) {
                List<DynamicObject> entryList = newEntryColl.stream().filter(o -> o.getLong("id") == oldEntryObj.getLong("id")).collect(Collectors.toList());
                if (CommonUtils.isNull(entryList)) {
                    seqStr.append(oldEntryObj.get("entryseq")).append(',');
                }
            }
            if (seqStr.length() > 0) {
                seqStr.deleteCharAt(seqStr.length() - 1);
                this.addErrorMessage(data, String.format(deleteMsg, seqStr));
            }
        }
    }

    /**
     * 校验数据模板
     *
     * @param datas
     */
    private void checkDataTemplate(ExtendedDataEntity[] datas) {
        // Each row whose datatype is "1" must reference a data collection template. Every such row
        // without one adds its own error naming the row's seq, so two bad rows give two messages.
        for (ExtendedDataEntity data : datas) {
            DynamicObject dynObj = data.getDataEntity();
            DynamicObjectCollection entryColls = dynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColls) {
                String dataType = entry.getString("datatype");
                DynamicObject dataTemplate = entry.getDynamicObject("datatemplateid");
                if (dataTemplate == null && "1".equals(dataType)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请填写“收集对象清单”第%s行：“数据收集模板”。", "ProjectAllOpValidator_4", "imsc-dmw-platform", entry.getString("seq")));
                }
            }
        }
    }

    /**
     * 修改过的记录
     *
     * @return
     */
    private StringBuilder getEditDataMsg(DynamicObjectCollection newEntryColl, DynamicObjectCollection oldEntryColl) {
        // Returns "seq," pairs for the submitted rows that match an old row by id but differ from
        // it. An empty builder means no edits were found.
        StringBuilder seqStr = new StringBuilder();
        for (DynamicObject newEntryObj : newEntryColl) {
            List<DynamicObject> editEntryList = oldEntryColl.stream().filter(o -> o.getLong("id") == newEntryObj.getLong("id")).collect(Collectors.toList());
            if (!CommonUtils.isNull(editEntryList)) {
                // 存在修改过的记录
                DynamicObject editEntryObj = editEntryList.get(0);
                // dataobjid is compared as a string primary key, while the template and import
                // scheme are compared as long primary key values. Any one difference marks the row
                // as edited.
                if (!DynamicObjectUtils.getStrPkValue(newEntryObj, "dataobjid").equals(editEntryObj.getString("dataobjid"))
                        || DynamicObjectUtils.getPkValue(newEntryObj, "datatemplateid") != editEntryObj.getLong("datatemplateid")
                        || DynamicObjectUtils.getPkValue(newEntryObj, "impscheme") != editEntryObj.getLong("impscheme")
                ) {
                    // 收集对象、数据收集模板、导入方案值变化，说明当前数据被修改过
                    seqStr.append(newEntryObj.get("seq")).append(',');
                    // 减少被判断结果
                    oldEntryColl.remove(editEntryObj);
                }
            }
        }
        // oldEntryColl is the caller's billOldEntryColl, so each edited row removed above is
        // missing from it when save later scans for deleted rows. Unchanged matches remain in it.
        return seqStr;
    }

    @Override
    public void delete(ExtendedDataEntity[] datas) {
        List<DynamicObject> dynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        // 存在有效字段的有效关联子记录
        DynamicObjectCollection entryColl = ProjectAllBaseUtil.queryJoinImportResultList(dynObjList);
        if (CommonUtils.isNull(entryColl)) {
            // 没有子记录不需要校验
            return;
        }
        // A single query covers the bills of all selected entities. Its row ids are then matched
        // against each bill's own entries, so only bills that own related rows get the error.
        List<Long> detailIdList = entryColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

        for (ExtendedDataEntity data : datas) {
            DynamicObject dynObj = data.getDataEntity();
            // 当前选中的子记录是否需要校验
            Set<Object> entryIdSet = dynObj.getDynamicObjectCollection("entryentity").stream()
                    .filter(o -> detailIdList.contains(o.getPkValue())).map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            // One match is enough to reject the bill. The message does not name the rows.
            if (!entryIdSet.isEmpty()) {
                this.addErrorMessage(data, ResManager.loadKDString("当前任务已经提报数据，不允许删除。", "ProjectAllOpValidator_2", "imsc-dmw-platform"));
            }
        }
    }

    @Override
    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
        // 标记完成
        if (("taskfinish").equals(opKey)) {
            // Only the "taskfinish" key is handled here, and other keys pass without checks. When
            // any validator has already recorded errors, the warning query is skipped.
            ValidateResultCollection vColl = this.getValidateContext().getValidateResults();
            if (vColl != null && vColl.errorSize() > 0) {
                // 存在校验错误,直接返回
                return;
            }
            DynamicObject[] dynObjs = DynamicObjectUtils.convertArrays(datas);
            List<DynamicObject> entryDynObjList = DynamicObjectUtils.convertEntryDynObjList(dynObjs, "entryentity");
            // The entry primary keys of all selected bills are used directly as dmw_projectdetail
            // ids. The filter keeps only details in which some collectresultentry row has
            // reportstatus "1".
            Set<Object> pkIdSet = entryDynObjList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // 构建查询条件
            QFilter qFilter = new QFilter("id", "in", pkIdSet);
            qFilter.and(new QFilter(String.join(".", "collectresultentry", "reportstatus"), "=", "1"));
            List<Object> detailIdList = QueryServiceHelper.queryPrimaryKeys("dmw_projectdetail", qFilter.toArray(), null, -1);
            for (ExtendedDataEntity data : datas) {
                DynamicObject dynObj = data.getDataEntity();
                // 当前选中的子记录是否需要校验
                Set<Object> entryIdSet = dynObj.getDynamicObjectCollection("entryentity").stream()
                        .filter(o -> detailIdList.contains(o.getPkValue())).map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet());
                // The result is a warning rather than an error, so the user is asked to confirm
                // and is not blocked.
                if (!entryIdSet.isEmpty()) {
                    // 存在报送状态为1的结果记录，提示确认
                    this.addWarningMessage(data, ResManager.loadKDString("标记完成后将无法进行数据提报，请确认是否操作？", "ProjectAllOpValidator_3", "imsc-dmw-platform"));
                }
            }
        }
    }

}
