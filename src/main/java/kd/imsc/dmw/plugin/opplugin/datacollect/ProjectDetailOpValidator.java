/*
 * Validates task and submitted-data operations on project detail entries. It reads the selected
 * entry ids from the operation's option variables and queries the matching detail rows. It then
 * raises one error per data entity that names the blocking row seq values. otherOP dispatches on
 * the operation key: taskcancel and taskfinish load detail rows through getProjectDetailColl and
 * match them to collectresultentry rows by id. dataenable and canceldataconfirm go through
 * verifyReportStatus, which queries dmw_projectdetail itself and matches importresultentry rows by
 * report org. Each branch passes without error when its id variable is absent or the query returns
 * nothing, and any other operation key is not checked.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

public class ProjectDetailOpValidator extends AbstractImbdValidator {


    @Override
    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
        switch (opKey) {
            case "taskcancel":
                DynamicObjectCollection detailColl = getProjectDetailColl();
                // A null result means the option carried no selectentryid, so there is nothing to
                // compare against.
                if ( detailColl == null || detailColl.isEmpty()) {
                    break;
                }
                // One builder is reused for every data entity; setLength(0) at the start of each
                // pass keeps one entity's seq numbers out of the next entity's message.
                StringBuilder seqStr = new StringBuilder();
                // The single %s is later filled with the comma-joined seq values of the blocked
                // rows.
                String msg = ResManager.loadKDString("“数据收集情况”第“%s”行，当前任务已经提报数据，不允许撤销任务。",
                        "ProjectDetailOpValidator_0", "imsc-dmw-platform");
                for (ExtendedDataEntity data : datas) {
                    seqStr.setLength(0);
                    DynamicObject dynObj = data.getDataEntity();
                    DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("collectresultentry");
                    for (DynamicObject entryObj : entryColl) {
                        // An entry row is blocked when at least one loaded detail row carries its
                        // id in E_collectresultentry_id; only a count above zero matters.
                        long count = detailColl.stream().filter(o -> entryObj.getLong("id") == o.getLong(DmwProjectdetail.E_collectresultentry_id)).count();
                        if (count > 0) {
                            seqStr.append(entryObj.get("seq")).append(',');
                        }
                    }
                    if (seqStr.length() > 0 ) {
                        // Drops the trailing comma, so rows with seq 3 and 5 build "3,5," and the
                        // message shows "3,5".
                        seqStr.deleteCharAt(seqStr.length()  - 1);
                        addErrorMessage(data, String.format(msg, seqStr));
                    }
                }
                break;
            case "taskfinish":
                // Loaded the same way as for taskcancel, and skipped on null or empty for the same
                // reason.
                DynamicObjectCollection detailFinishColl = getProjectDetailColl();
                if (detailFinishColl == null || detailFinishColl.isEmpty()) {
                    break;
                }
                seqStr = new StringBuilder();
                msg = ResManager.loadKDString("“数据收集情况”第“%s”行，当前任务存在待确认提报数据，不允许标志完成。",
                        "ProjectDetailOpValidator_1", "imsc-dmw-platform");
                for (ExtendedDataEntity data : datas) {
                    seqStr.setLength(0);
                    DynamicObject dynObj = data.getDataEntity();
                    DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("collectresultentry");
                    for (DynamicObject newEntryObj : entryColl) {
                        // Gathers the datastatus of every detail row tied to this entry; the row
                        // is reported when any of them is "1", whatever the other statuses are.
                        Set<String> dataStatusSet = detailFinishColl.stream().filter(o -> newEntryObj.getLong("id") == o.getLong(DmwProjectdetail.E_collectresultentry_id))
                                        .map(o -> o.getString(DmwProjectdetail.EF_datastatus_Q))
                                        .collect(Collectors.toSet());
                        if (dataStatusSet.contains("1")) {
                            seqStr.append(newEntryObj.get("seq")).append(',');
                        }
                    }
                    if (seqStr.length() > 0 ) {
                        seqStr.deleteCharAt(seqStr.length()  - 1);
                        addErrorMessage(data, String.format(msg, seqStr));
                    }
                }
                break;
            case "dataenable":
                // Only detail rows whose datastatus is "6" are queried; the message is loaded
                // before verifyReportStatus checks whether selectimportentryid exists.
                verifyReportStatus(datas, "6",  ResManager.loadKDString("“提报数据详情”第“%s”行，当前任务的提报状态为已提报，不允许重新生效。",
                        "ProjectDetailOpValidator_2", "imsc-dmw-platform"));
                break;
            case "canceldataconfirm":
                // Same check as dataenable, but against detail rows whose datastatus is "2".
                verifyReportStatus(datas, "2",  ResManager.loadKDString("“提报数据详情”第“%s”行，当前任务的提报状态为已提报，不允许取消确认。",
                        "ProjectDetailOpValidator_3", "imsc-dmw-platform"));
                break;
            default:
                break;
        }
    }

    /**
     * 根据选中的分录主键获取项目任务明细
     */
    private DynamicObjectCollection getProjectDetailColl() {
        // Stays null when the option has no selectentryid, which both callers treat the same as an
        // empty result.
        DynamicObjectCollection detailColl = null;
        if (getOption().containsVariable("selectentryid")) {
            // The variable holds a JSON array of the selected entry ids, handed unchanged to
            // ProjectAllBaseUtil.queryProjectDetailColl.
            List<Long> entryIdList = SerializationUtils.fromJsonString(getOption().getVariableValue("selectentryid"), List.class);
            detailColl = ProjectAllBaseUtil.queryProjectDetailColl(entryIdList);
        }
        return detailColl;
    }

    /**
     * 校验任务状态是否可以操作
     * @param dataEntities 校验的数据
     * @param dataStatus 数据状态
     * @param msg 提示信息
     */
    private void verifyReportStatus(ExtendedDataEntity[] dataEntities, String dataStatus, String msg) {
        // Without selected import entries there is nothing to validate and no error is added.
        if (!getOption().containsVariable("selectimportentryid")) {
            return;
        }
        List<Long> importEntryIdList = SerializationUtils.fromJsonString(getOption().getVariableValue("selectimportentryid"), List.class);
        // Detail rows must belong to a selected import entry, to a project whose status is not
        // "C", and carry the given datastatus; only report org and report status are read back.
        QFilter qFilter = new QFilter(DmwProjectdetail.E_importresultentry_id, "in", importEntryIdList);
        qFilter.and(new QFilter(DmwProjectdetail.F_projectid_projectstatus, "!=", "C"));
        qFilter.and(new QFilter(DmwProjectdetail.EF_datastatus_Q, "=", dataStatus));
        String selectors = String.join(",", DmwProjectdetail.EF_reportorgid_Q, DmwProjectdetail.EF_reportstatus_Q);
        DynamicObjectCollection detaildataColl = QueryServiceHelper.query("dmw_projectdetail", selectors, qFilter.toArray());
        // Grouping by report org means an entry is judged by every fetched row for its org,
        // including rows reached through other selected import entries with the same org.
        Map<Long, List<DynamicObject>> detaildataMap = detaildataColl.stream().collect(Collectors.groupingBy(o -> o.getLong(DmwProjectdetail.EF_reportorgid_Q)));
        if (detaildataMap == null || detaildataMap.isEmpty()) {
            return;
        }
        StringBuilder seqStr = new StringBuilder();
        for (ExtendedDataEntity data : dataEntities) {
            seqStr.setLength(0);
            DynamicObject dynObj = data.getDataEntity();
            DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("importresultentry");
            for (DynamicObject entryObj : entryColl) {
                // The report org's primary key is the lookup key into the grouped detail rows.
                long reportOrgId = DynamicObjectUtils.getPkValue(entryObj, "reportorgid2");
                List<DynamicObject> dataList = detaildataMap.get(reportOrgId);
                // Rows that were not selected, or whose org has no fetched detail row, cannot
                // block the operation.
                if (!importEntryIdList.contains(entryObj.getLong("id")) || dataList == null) {
                    continue;
                }
                Set<String> reportStatusSet = dataList.stream()
                        .map(o -> o.getString(DmwProjectdetail.EF_reportstatus_Q))
                        .collect(Collectors.toSet());
                // A report status of "2" on any of the org's rows adds this entry's seq to the
                // message.
                if (reportStatusSet.contains("2")) {
                    seqStr.append(entryObj.get("seq")).append(',');
                }
            }
            if (seqStr.length() > 0 ) {
                // Removes the trailing comma before the seq list is formatted into the message.
                seqStr.deleteCharAt(seqStr.length()  - 1);
                addErrorMessage(data, String.format(msg, seqStr));
            }
        }
    }
}
