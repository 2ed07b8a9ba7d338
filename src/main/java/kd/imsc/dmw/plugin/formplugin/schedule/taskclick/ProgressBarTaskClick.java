/*
 * A click on a manually run task opens the modal dmw_exec_progress form from the main view, with
 * the job's parameters, the serialized job form info and the EAS progress bar plugin attached.
 * Before showing the form it activates the dmw application page for the main page if one is open.
 * Otherwise it activates the parent view, or the main view if there is no parent.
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
 *
 * 手工执行任务，进度条处理
 *
 */
public class ProgressBarTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_exec_progress");

        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        IFormView mainPageView = getMainView();
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());
        IFormView showFormView = getShowFormView();
        if (appPageView != null) {
            showFormView = appPageView;
        }
        // The chosen view is used only for activation; the form itself is always shown through the
        // main view.
        showFormView.activate();
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
            showParameter.getCustomParams().putAll(params);
            showParameter.getCustomParams().put("imsc_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        }

        // EAS层
        showParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.ProgressBarEditPlugin");
        getMainView().showForm(showParameter);
    }

    public IFormView getShowFormView() {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        return view;
    }
}
