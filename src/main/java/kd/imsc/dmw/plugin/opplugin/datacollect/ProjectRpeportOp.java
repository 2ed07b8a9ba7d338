/*
 * Applies status changes for submitted-data and task-finish actions through direct SQL updates of
 * T_DMW_IMPORTRESULTENTRY and T_DMW_COLLECTRESULTENTRY on the imsc route. The option variable
 * operatetype picks the action in endOperationTransaction. Data actions take their entry ids from
 * importresultentryid, and task actions take theirs from collectresultentryid, each given as a
 * JSON array. Nothing is written when operatetype is absent or unrecognised, or when the id
 * variable is missing.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

public class ProjectRpeportOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectRpeportOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);
        if (getOption().containsVariable("operatetype")) {
            String operateType = getOption().getVariableValue("operatetype");
            // dataenable and dataunconfirm both set data status "1"; datacanel sets "6" and
            // dataconfirm "2", while taskfinish and canceltaskfinish set report status "2" and
            // "1".
            switch (operateType) {
                case "datacanel":
                    updateDataStatus("6");
                    break;
                case "dataenable":
                    updateDataStatus("1");
                    break;
                case "dataconfirm":
                    updateDataStatus("2");
                    break;
                case "dataunconfirm":
                    updateDataStatus("1");
                    break;
                case "taskfinish":
                    updateProjectStatus("2");
                    break;
                case "canceltaskfinish":
                    updateProjectStatus("1");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新项目状态
     */
    private void updateProjectStatus(String reportStatus) {
        // An empty list comes back when collectresultentryid is absent, so no update runs.
        List<Long> collectEntryIdList = getCollectResultEntryId();
        if (!CommonUtils.isNull(collectEntryIdList)) {
            // Finishing stamps the current user and time; any other status writes user 0 and a
            // null date, clearing earlier finish details.
            long currentUserId = StringUtils.equals(reportStatus, "2") ? UserServiceHelper.getCurrentUserId() : 0;
            Date finishDate =  StringUtils.equals(reportStatus, "2") ? TimeServiceHelper.now() : null;
            StringBuilder updateSql = new StringBuilder();
            // Status and user id are written into the SQL text, while the date and entry ids are
            // bound parameters, so the bound values begin with the date.
            updateSql.append("UPDATE ")
                    .append("T_DMW_COLLECTRESULTENTRY")
                    .append(" SET FREPORTSTATUS='").append(reportStatus)
                    .append("', FFINISHUSERID = ").append(currentUserId)
                    .append(", FFINISHDATE = ? ")
                    .append(" WHERE FENTRYID IN ")
                    .append(CommonUtils.getSqlInStr(collectEntryIdList.size()));
            // Parameter order must match the placeholders: the finish date first, then one id per
            // IN placeholder; ids 10 and 11 give the row [date, 10, 11].
            List<Object> list = new ArrayList<>(collectEntryIdList.size() + 1);
            list.add(finishDate);
            list.addAll(collectEntryIdList);
            List<Object[]> paramsList = new ArrayList<>(1);
            paramsList.add(list.toArray());
            // A single parameter row makes the batch run the statement once, covering all ids.
            DB.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList);
        }
    }

    /**
     * 更新数据状态
     */
    private void updateDataStatus(String dataStatus) {
        List<Long> importEntryIdList = getImportResultEntryId();
        if (!CommonUtils.isNull(importEntryIdList)) {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=?,FCONFIRMERID=?,FCONFIRMDATE=?");
            // Only confirmation ("2") records who confirmed and when; every other status writes
            // confirmer 0 and a null date.
            long confirmerId = 0;
            Date confirmDate = null;
            if ("2".equals(dataStatus)) {
                confirmerId = UserServiceHelper.getCurrentUserId();
                confirmDate = TimeServiceHelper.now();
            }
            updateSql.append(" WHERE FENTRYID IN ")
                    .append(CommonUtils.getSqlInStr(importEntryIdList.size()));
            // The three SET values precede the ids in placeholder order, so dataconfirm binds
            // ["2", current user, now, id1, id2, …].
            List<Object> list = new ArrayList<>(importEntryIdList.size() + 3);
            list.add(dataStatus);
            list.add(confirmerId);
            list.add(confirmDate);
            list.addAll(importEntryIdList);
            List<Object[]> paramsList = new ArrayList<>(1);
            paramsList.add(list.toArray());
            // Runs once with one parameter row, updating all selected import entries in a single
            // statement.
            DB.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList);
        }
    }

    /**
     * 获取收集管理分录主键
     */
    private List<Long> getCollectResultEntryId() {
        // The variable holds a JSON array of collect result entry ids, deserialised as a raw List.
        if (getOption().containsVariable("collectresultentryid")) {
            return SerializationUtils.fromJsonString(getOption().getVariableValue("collectresultentryid"), List.class);
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取提报管理分录主键
     */
    private List<Long> getImportResultEntryId() {
        // An empty list is returned when importresultentryid is absent, which makes
        // updateDataStatus skip the update.
        if (getOption().containsVariable("importresultentryid")) {
            return SerializationUtils.fromJsonString(getOption().getVariableValue("importresultentryid"), List.class);
        }
        return new ArrayList<>(0);
    }
}
