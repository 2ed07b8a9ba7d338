/*
 * Opens the progress view for a background task entry when the user clicks it. A finished task is
 * cleared and the user gets a message. If the page that started the task has closed, only a
 * message is shown. Otherwise the platform's modal task-progress form opens as a child of that
 * page. The form receives the job's app id, the serialized job form info and the task id as custom
 * params, and its page id is stored afterwards through setProgressPageId.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.util.StringUtils;

public class MergeImportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {

        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        // The finished check comes first, so a finished task is cleared even when its launching
        // page is already closed.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面", "MergeImportTaskClick_0", "imsc-dmw-platform", new Object[0]));
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "MergeImportTaskClick_1", "imsc-dmw-platform", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }
    }

    /**
     * Returns without doing anything when isExistProgressForm reports a progress form. Otherwise
     * it builds the show parameters from getJobFormInfo() and opens the form on the given parent
     * view.
     */
    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A blank caption is skipped, and the progress form keeps its own default caption.
        if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // Runs after showForm so that the show request placed on the parent view is sent out
        // through the main view handling this click.
        this.getMainView().sendFormAction(view);
        // Read after showing, so the stored id is the page id of the progress form just opened.
        this.setProgressPageId(showParameter.getPageId());
    }
}
