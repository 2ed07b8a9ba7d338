/*
 * Validates report-task operations on a submission document before they run, with otherOP choosing
 * the check by operation key. Most keys go through verifyProjectStatus. It reads collect-result
 * and import-result entry ids from operation option variables, queries project detail rows for
 * projects with status "B", and checks the reporter and the report and data status codes. It then
 * writes the ids that passed back into the same variables as JSON. For taskfinish, the passed
 * collect ids then go to verifyTaskFinish, which rejects task rows whose detail rows still carry
 * data status "1".
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 项目提报单据操作校验器
 */
public class ProjectRpeportOpValidator extends AbstractImbdValidator {

    @Override
    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
        // Each case passes the required report status code, the required data status code (empty
        // skips that check) and a message. Messages for data-status checks contain a %s slot,
        // filled later with a row phrase or an empty string.
        switch (opKey) {
            case "taskfinish":
                // Only taskfinish uses the returned ids, so the finish check covers only task rows
                // whose detail rows already passed the report-status check.
                List<Long> collectEntryIdList = verifyProjectStatus(datas, "1", "",
                        ResManager.loadKDString("项目状态为进行中且提报状态为待提报时，才允许标记完成。", "ProjectRpeportOpValidator_0", "imsc-dmw-platform"));
                this.verifyTaskFinish(datas, collectEntryIdList);
                break;
            case "canceltaskfinish":
                verifyProjectStatus(datas, "2", "",
                        ResManager.loadKDString("项目状态为进行中且提报状态为已提报时，才允许取消完成。", "ProjectRpeportOpValidator_1", "imsc-dmw-platform"));
                break;
            case "dataconfirm":
                verifyProjectStatus(datas, "1", "1",
                        ResManager.loadKDString("项目状态为进行中且提报状态为待提报且%s数据状态为待确认时，才允许数据确认。", "ProjectRpeportOpValidator_2", "imsc-dmw-platform"));
                break;
            case "dataunconfirm":
                verifyProjectStatus(datas, "1", "2",
                        ResManager.loadKDString("项目状态为进行中且提报状态为待提报且%s数据状态为已确认时，才允许取消确认。", "ProjectRpeportOpValidator_3", "imsc-dmw-platform"));
                break;
            case "datacanel":
                verifyProjectStatus(datas, "1", "1",
                        ResManager.loadKDString("项目状态为进行中且提报状态为待提报且%s数据状态为待确认时，才允许废弃数据。", "ProjectRpeportOpValidator_4", "imsc-dmw-platform"));
                break;
            case "dataenable":
                verifyProjectStatus(datas, "1", "6",
                        ResManager.loadKDString("项目状态为进行中且提报状态为待提报且%s数据状态为已废弃时，才允许重新生效。", "ProjectRpeportOpValidator_5", "imsc-dmw-platform"));
                break;
            default:
                break;
        }
    }

    /**
     * 校验项目状态和提报状态
     *
     * @param datas        单据数据包
     * @param reportStatus 提报状态
     * @param dataStatus   数据状态，为空时不校验
     * @param msg          错误提示
     * @return List<Long> 采集任务分录id集合
     */
    private List<Long> verifyProjectStatus(ExtendedDataEntity[] datas, String reportStatus, String dataStatus, String msg) {
        // Both id lists come from option variables present before validation. When a variable is
        // absent the list is empty, so no task row matches and nothing is reported or recorded as
        // passed.
        List<Long> collectEntryIdList = this.getCollectResultEntryId();
        List<Long> importEntryIdList = this.getImportResultEntryId();
        // 采集任务分录id 获取对应得项目数据
        DynamicObjectCollection projectDetailColl = getProjectDetailByResultEntryId(collectEntryIdList);
        // Compared with each detail row's reporter, so only the current reporter can run these
        // operations.
        long curUserId = UserServiceHelper.getCurrentUserId();
        List<Long> successCollectEntryIdList = new ArrayList<>(collectEntryIdList.size());
        List<Long> successImportEntryIdList = new ArrayList<>(importEntryIdList.size());
        for (ExtendedDataEntity data : datas) {
            // A single detail row with another reporter stops the whole check. The error goes on
            // the current entity, later entities are skipped, and the option variables are not
            // rewritten before returning.
            for (DynamicObject detail : projectDetailColl) {
                long reporterId = detail.getLong(DmwProjectdetail.EF_reportorid_Q);
                if (curUserId != reporterId) {
                    addErrorMessage(data, ResManager.loadKDString("数据提报人已发生更改，请刷新页面重试。", "ProjectRpeportOpValidator_9", "imsc-dmw-platform"));
                    return successCollectEntryIdList;
                }
            }
            DynamicObjectCollection entryColl = data.getDataEntity().getDynamicObjectCollection("reporttasks");
            // 获取需要校验的任务分录信息
            List<DynamicObject> reportTaskList = entryColl.stream().filter(o -> collectEntryIdList.contains(o.getLong("collectresultentryid"))).collect(Collectors.toList());
            if (!CommonUtils.isNull(reportTaskList)) {
                // 获取需要校验的任务分录 id 集合
                List<Long> selectEntryList = reportTaskList.stream().map(o -> o.getLong("collectresultentryid")).collect(Collectors.toList());
                // 查询通过后的 项目采集数据id
                Set<Long> detailSet = projectDetailColl.stream().filter(o -> selectEntryList.contains(o.getLong(DmwProjectdetail.E_collectresultentry_id)) && reportStatus.equals(o.getString(DmwProjectdetail.EF_reportstatus_Q))).map(o -> o.getLong(DmwProjectdetail.E_collectresultentry_id)).collect(Collectors.toSet());
                // 没有任何的采集数据可操作
                if (CommonUtils.isNull(detailSet)) {
                    // The %s slot is removed with an empty string when no row can be named,
                    // because no detail row has the required report status at all.
                    msg = StringUtil.isNotEmpty(dataStatus) ? String.format(msg, "") : msg;
                    this.addErrorMessage(data, msg);
                } else if (StringUtil.isNotEmpty(dataStatus)) {
                    // 校验未通过的  分录行号 拼接
                    StringBuilder seqStr = new StringBuilder();
                    // Each selected import row passes only if a detail row has its import id and
                    // both required status codes. Failing rows add their seq to the message, and
                    // passing rows record their collect and import ids. A task row with several
                    // passing import rows adds its collect id once per row.
                    for (DynamicObject reportTaskEntry : reportTaskList) {
                        // 获取 导入结果
                        DynamicObjectCollection importEntryColl = reportTaskEntry.getDynamicObjectCollection("importresultentry");
                        List<DynamicObject> importEntryList =
                                importEntryColl.stream().filter(o -> importEntryIdList.contains(o.getLong("importresultentryid"))).collect(Collectors.toList());
                        if (!CommonUtils.isNull(importEntryList)) {
                            for (DynamicObject importEntryObj : importEntryList) {
                                List<DynamicObject> list = projectDetailColl.stream().filter(o ->
                                        importEntryObj.getLong("importresultentryid") == o.getLong(DmwProjectdetail.E_importresultentry_id) &&
                                                reportStatus.equals(o.getString(DmwProjectdetail.EF_reportstatus_Q)) &&
                                                dataStatus.equals(o.getString(DmwProjectdetail.EF_datastatus_Q))).collect(Collectors.toList());
                                if (CommonUtils.isNull(list)){ //没有通过的分录
                                    seqStr.append(importEntryObj.get("seq")).append(',');
                                } else {
                                    successCollectEntryIdList.add(reportTaskEntry.getLong("collectresultentryid"));
                                    successImportEntryIdList.add(importEntryObj.getLong("importresultentryid"));
                                }
                            }
                        }
                    }
                    // Drops the trailing comma. For example, failing seqs 2 and 5 give "2,5",
                    // which fills the row phrase and then the %s of msg.
                    if (seqStr.length() > 0) {
                        seqStr.deleteCharAt(seqStr.length() - 1);
                        this.addErrorMessage(data, String.format(msg, String.format(
                                ResManager.loadKDString("第“%s”行的", "ProjectRpeportOpValidator_6", "imsc-dmw-platform"), seqStr)));
                    }
                } else {
                    // 记录校验通过的 采集任务分录id
                    successCollectEntryIdList.addAll(detailSet);
                }
            }
        }
        // 存储 采集任务分录id集合至 操作参数
        this.getOption().setVariableValue("collectresultentryid", SerializationUtils.toJsonString(successCollectEntryIdList));
        // Stored as JSON so later stages of the operation can read which ids passed. For checks
        // without a data status the import list is written empty, and the collect list holds the
        // ids of matching detail rows.
        this.getOption().setVariableValue("importresultentryid", SerializationUtils.toJsonString(successImportEntryIdList));
        return successCollectEntryIdList;
    }

    /**
     * 校验项目任务标记完成
     *
     * @param datas             单据数据包
     * @param collectEntryIdList 采集任务项目状态回参
     */
    private void verifyTaskFinish(ExtendedDataEntity[] datas, List<Long> collectEntryIdList) {
        // An empty list means no task row passed the report-status check, so there is nothing to
        // query or flag.
        if (collectEntryIdList.isEmpty()) {
            return;
        }
        // 根据参数查询需要校验任务标记完成的项目数据
        DynamicObjectCollection detailFinishColl = getReportProjectDetailColl(collectEntryIdList);
        // 无项目数据则无需校验
        if (detailFinishColl == null || detailFinishColl.isEmpty()) {
            return;
        }
        // Its %s takes a comma-separated list of seq values for one entity.
        String msg = ResManager.loadKDString("第“%s”行标记失败，当前任务存在待确认提报数据，不允许标志完成。", "ProjectRpeportOpValidator_7", "imsc-dmw-platform");
        // 校验 单据当前选中的数据 是否存在待确认数据
        for (ExtendedDataEntity data : datas) {
            StringBuilder seqStr = new StringBuilder();
            DynamicObject dynObj = data.getDataEntity();
            DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("reporttasks");
            // Selects the same task rows verifyProjectStatus passed, matched by collect-result
            // entry id.
            List<DynamicObject> selectEntryList = entryColl.stream().filter(o -> collectEntryIdList.contains(o.getLong("collectresultentryid"))).collect(Collectors.toList());
            for (DynamicObject newEntryObj : selectEntryList) {
                // 查询待确认数据
                List<DynamicObject> list = detailFinishColl.stream().filter(o -> newEntryObj.getLong("collectresultentryid") == o.getLong(DmwProjectdetail.E_collectresultentry_id)).collect(Collectors.toList());

                // Collects the distinct data status codes of the task's detail rows. One "1" among
                // them is enough to block the task.
                Set<String> dataStatusSet = list.stream().map(o -> o.getString(DmwProjectdetail.EF_datastatus_Q)).collect(Collectors.toSet());
                if (dataStatusSet.contains("1")) {
                    // 有一条待确认 则此任务分录不可标记完成
                    seqStr.append(newEntryObj.get("seq")).append(',');
                    // Removing the matched rows means a later entity holding the same collect id
                    // finds no rows and is not reported a second time.
                    detailFinishColl.removeAll(list);
                }
            }
            // One message per entity lists every blocked row. For example, seqs 1 and 3 give "1,3"
            // inside the message.
            if (seqStr.length() > 0) {
                seqStr.deleteCharAt(seqStr.length() - 1);
                addErrorMessage(data, String.format(msg, seqStr));
            }
        }
    }

    /**
     * 根据当前选中的采集任务结果id  获取 项目状态为 进行中 的项目数据对象
     *
     * @param collectEntryIdList 暂存的采集任务结果id
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getProjectDetailByResultEntryId(List<Long> collectEntryIdList) {
        // Limits rows to the given collect-result entries and to projects whose status is "B".
        QFilter qFilter = new QFilter(DmwProjectdetail.E_collectresultentry_id, "in", collectEntryIdList);
        // 项目状态为进行中
        qFilter.and(new QFilter(DmwProjectdetail.F_projectid_projectstatus, "=", "B"));
        // These five fields are the only ones verifyProjectStatus reads: the match ids, both
        // status codes and the reporter.
        String selectors = String.join(",", DmwProjectdetail.E_collectresultentry_id, DmwProjectdetail.EF_reportstatus_Q, DmwProjectdetail.EF_reportorid_Q, DmwProjectdetail.E_importresultentry_id, DmwProjectdetail.EF_datastatus_Q);
        return QueryServiceHelper.query("dmw_projectdetail", selectors, qFilter.toArray());
    }

    /**
     * 查询处于 进行中的 项目已提报状态的项目提报数据
     *
     * @param entryIdList 所有采集任务结果分录id
     * @return 项目采集数据对象
     */
    private DynamicObjectCollection getReportProjectDetailColl(List<Long> entryIdList) {
        // Returns null instead of an empty collection when the list is empty; verifyTaskFinish
        // checks for both null and empty.
        if (!CommonUtils.isNull(entryIdList)) {
            return ProjectAllBaseUtil.queryProjectDetailColl(entryIdList);
        }
        return null;
    }

    /**
     * Reads the collect-result ids the operation supplies; verifyProjectStatus later overwrites
     * the same variable with the ids that passed.
     */
    private List<Long> getCollectResultEntryId() {
        if (this.getOption().containsVariable("collectresultentryid")) {
            // The variable holds a JSON array of ids, the same form verifyProjectStatus writes.
            return SerializationUtils.fromJsonString(this.getOption().getVariableValue(
                    "collectresultentryid"), List.class);
        }
        // A new empty list rather than null, so callers can filter and size it without checks.
        return new ArrayList<>(0);
    }

    /**
     * Reads the import-result ids, used only by checks that test a data status.
     */
    private List<Long> getImportResultEntryId() {
        if (this.getOption().containsVariable("importresultentryid")) {
            return SerializationUtils.fromJsonString(this.getOption().getVariableValue(
                    "importresultentryid"), List.class);
        }
        // An empty list here makes every import row fail the filter, so no import id is recorded
        // as passed.
        return new ArrayList<>(0);
    }

}
