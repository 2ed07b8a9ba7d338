/*
 * Restricts this list to rows created by the current user, and turns a click on the taskno_number
 * link into opening the linked dmw_imptask record in a new main tab in view mode. The report row
 * is loaded again by its primary key, and its taskno reference supplies the id of the form to
 * open.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.log.list;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.ShowFormHelper;

public class TaskExcuteReportListPlugin extends AbstractListPlugin {

    /**
     * 只展示当前用户的
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This filter is added on top of whatever the base class set, so rows are limited to those
        // whose creator equals the logged-in user id.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        e.addCustomQFilter(filter);
    }

    /**
     * 超连接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("taskno_number".equals(fieldName)) {
            // Cancelling the event stops the default link handling, so only the form opened below
            // appears; clicks on other fields keep the default behaviour.
            args.setCancel(true);
            // The clicked row is taken as the report, and its primary key must be a Long.
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Long id = (Long) hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "dmw_task_excute_report");
            if (dynamicObject == null) {
                // If the report can no longer be loaded, nothing is opened.
                return;
            }
            long taskId = dynamicObject.getLong("taskno.id");
            // An id of zero means the report has no linked task, so no form is opened.
            if (taskId != 0) {
                // 打开批量导入任务
                this.getView().showForm(ShowFormHelper.showForm("dmw_imptask",
                        taskId, null, ShowType.MainNewTabPage, OperationStatus.VIEW, null));
            }
        }
    }
}
