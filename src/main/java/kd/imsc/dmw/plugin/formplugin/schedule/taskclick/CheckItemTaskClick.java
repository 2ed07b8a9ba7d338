/*
 * Handles a click on a scheduled-task entry by opening the dmw_userguide_eas form with the job's
 * parameters, the serialized job form info and the task id. When the dmw application page for the
 * current main page is open, the form goes into a new tab of that page, which is activated first.
 * Otherwise it opens as a modal dialog.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 导数检查项 操作按钮 检查项单据 Tab标签
 */
public class CheckItemTaskClick extends AbstractTaskClick {

    /**
     * 单击任务时响应该方法
     * 该方法由任务组件调用
     * 用户可以自己定义操作任务的逻辑
     */
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        // 打开Tab标签
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_userguide_eas");
        IFormView mainPageView = getMainView();
        // The dmw app page is looked up by the page id "dmw" plus the main page id.
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());
        IFormView showFormView = getShowFormView();
        ShowType showType = ShowType.Modal;
        if (appPageView != null) {
            showType = ShowType.MainNewTabPage;
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            appPageView.activate();
            showFormView = appPageView;
        }

        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> params = this.getJobFormInfo().getJobInfo().getParams();
            showParameter.getCustomParams().putAll(params);
            showParameter.getCustomParams().put("imsc_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
            Object projectid = params.get("projectid");
            // The page id joins the job's projectid with the host view's page id. A missing
            // projectid gives "null" followed by that page id.
            showParameter.setPageId(projectid + showFormView.getPageId());
            showParameter.setParentPageId(showFormView.getPageId());
        }

        showParameter.getCustomParams().put("taskid", this.getTaskId());
        this.getMainView().showForm(showParameter);
    }

    /**
     * Returns the parent view when there is one, otherwise the main view.
     */
    public IFormView getShowFormView() {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        return view;
    }
}
