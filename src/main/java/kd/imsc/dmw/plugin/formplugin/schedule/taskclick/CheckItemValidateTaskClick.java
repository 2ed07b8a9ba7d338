/*
 * A click on a check-validation task opens two forms in order: the check item bill
 * dmw_checkitem_eas in a new main tab, then the modal dialog dmw_check_test_dlg. The bill is
 * hosted in the dmw application page tied to the main page. That page is activated if it is open,
 * or launched through showApp if not. Both forms take their data from the job form info, and the
 * dialog is skipped when there is none.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 导数检查-执行策略，校验处理任务
 * 打开 1、导数检查项单据界面 2、弹窗
 *
 */
public class CheckItemValidateTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        this.openCheckItemPage();

        this.openCheckTestDlgPage();
    }

    private void openCheckTestDlgPage() {
        // 打开弹框
        FormShowParameter checkTestDlgParameter = new FormShowParameter();
        checkTestDlgParameter.setFormId("dmw_check_test_dlg");
        checkTestDlgParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> infoParam = this.getJobFormInfo().getParams();
            checkTestDlgParameter.getCustomParams().putAll(infoParam);
            Map<String, Object> params = this.getJobFormInfo().getJobInfo().getParams();
            // Job info parameters are added after the job form info parameters, so on a duplicate
            // key the job info value wins.
            checkTestDlgParameter.getCustomParams().putAll(params);
            checkTestDlgParameter.getCustomParams().put("taskid", this.getTaskId());
            this.getMainView().showForm(checkTestDlgParameter);
        }
    }

    private void openCheckItemPage() {
        // 打开检查项单据
        BaseShowParameter showParameter = new BaseShowParameter();
        IFormView mainPageView = getMainView();
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());
        IFormView showFormView = getShowFormView();
        if (appPageView != null) {
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            appPageView.activate();
            showFormView = appPageView;
        } else {
            // With no dmw app page yet, the app is opened first, and showFormView stays the parent
            // or main view.
            this.showApp("dmw", mainPageView);
        }

        ShowType showType = ShowType.MainNewTabPage;
        showParameter.setFormId("dmw_checkitem_eas");
        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> infoParam = this.getJobFormInfo().getParams();
            // The check item id is stored under a key equal to the form id, and it also serves as
            // the bill's primary key.
            Object checkId = infoParam.get("dmw_checkitem_eas");
            showParameter.setPageId(checkId + showFormView.getPageId());
            IFormView viewNoPlugin = mainPageView.getViewNoPlugin(jobFormInfo.getParentPageId());
            // If the view named by the job form info's parent page id still exists under the main
            // view, that id is used instead of checkId plus the host page id.
            if (viewNoPlugin != null) {
                showParameter.setPageId(jobFormInfo.getParentPageId());
            }
            showParameter.setPkId(checkId);
        }
        this.getMainView().showForm(showParameter);
    }

    public IFormView getShowFormView() {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        return view;
    }

    /**
     * Opens an application by its number in the given view. It passes the view, the app's
     * localized name and its home number, all read from AppMetadataCache.
     */
    public void showApp(String appId, IFormView view) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        Map<String, Object> map = new HashMap<>();
        map.put("view", view);
        map.put("appname", app.getName().getLocaleValue());
        map.put("appmainnumber", app.getHomeNum());
        OpenPageUtils.openApp(app.getNumber(), null, map, view);
    }
}
