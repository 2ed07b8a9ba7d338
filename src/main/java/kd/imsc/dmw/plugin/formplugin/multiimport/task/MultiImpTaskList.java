/*
 * Extends a task list so that it shows only tasks whose creator is the logged-in user. After the
 * terminate operation it refreshes the list so the terminated task's new state appears.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class MultiImpTaskList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the terminate key triggers a refresh. Every other operation leaves the list as it
        // is.
        if ("terminate".equals(operateKey)) {
            ((IListView) this.getView()).refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 只能查询当前登陆人的任务
        e.getQFilters().add(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
    }

}
