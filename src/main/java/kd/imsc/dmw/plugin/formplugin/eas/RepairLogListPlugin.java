/*
 * Turns the migrateproject_number link in the repair-log list into navigation to dmw_userguide_eas
 * for that log's project, opened in a new main tab instead of the default link action.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBillListPlugin;

public class RepairLogListPlugin extends AbstractImbdBillListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("migrateproject_number".equals(fieldName)) {
            // Cancelling stops the list's default link handling, so only the custom page opens.
            args.setCancel(true);

            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
            // Looks up the clicked log row by its primary key to get its migrateproject value,
            // which becomes the guide page's projectid.
            DynamicObject migrateProject = QueryServiceHelper.queryOne("dmw_repair_log", "migrateproject",
                    qFilter.toArray());
            Object projectId = migrateProject.get("migrateproject");

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dmw_userguide_eas");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("projectid", projectId);
            if (getView() != null) {
                // The page id combines the project id with the parent page id, so it comes out the
                // same each time the same project is opened from the same parent.
                parameter.setPageId(projectId + this.getView().getFormShowParameter().getParentPageId());
                this.getView().showForm(parameter);
            }

        }
    }
}
