/*
 * Responds to clicks on a data-collection import task. A running task gets a modal progress form,
 * opened only once, from the parent view. An ended task is resolved through complete, which shows
 * the failure, an error from the result data, or the import log, and the task entry is then
 * cleared. Results arrive as a JSON string in TaskInfo.getData, with optional keys fail,
 * failmessage and logid.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class DataCollectImportTaskClick extends AbstractTaskClick {

    private static final Log log = LogFactory.getLog(DataCollectImportTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = this.queryTask();
        // A task that cannot be queried is ignored.
        if (taskInfo == null) {
            return;
        }
        // 判断任务是否结束
        if (!taskInfo.isTaskEnd()) {
            // 未结束 则展示进度条窗口
            this.showProgress();
        } else {
            // 已经结束了，处理结果并清除任务
            this.complete(taskInfo);
            // Only ended tasks are cleared; running ones remain.
            e.setClearTask(true);
        }
        IFormView view = this.getParentView();
        // When a parent view exists on a page different from the main view, sendFormAction is
        // called on the main view with that parent.
        if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
            this.getMainView().sendFormAction(view);
        }
    }

    private void showProgress() {

        // A progress form already open for this task is not opened again.
        if (this.isExistProgressForm()) {
            return;
        }

        IFormView view = this.getParentView();
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        // The progress form needs both the launching view and the job form info. Without either, a
        // message says the launching list page has been closed.
        if (view != null && jobFormInfo != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dmw_datacollect_importing");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().putAll(jobFormInfo.getParams());
            showParameter.getCustomParams().put("import_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
            showParameter.getCustomParams().put("import_taskid", this.getTaskId());
            view.showForm(showParameter);
            // Records the page id of the opened form as this task's progress page.
            this.setProgressPageId(showParameter.getPageId());
        } else {
            // 如果进入导入进度界面时，当前列表界面已经被关闭
            // 提示此时无法再打开导入进度界面
            this.getMainView().showMessage(ResManager.loadKDString("启动导入任务的列表界面已关闭，无法再打开导入进度界面",
                    "ImportTaskClick_0", "bos-import"));
        }
    }

    private void complete(TaskInfo taskInfo) {
        // 先判断事务是成功还是失败
        IFormView view = this.getParentView();
        if (view == null) {
            view = this.getMainView();
        }
        String strData = taskInfo.getData();
        if (taskInfo.isFailure()) {
            if (StringUtils.isNotBlank(strData)) {
                // 失败且有结果时，展示默认的终止提示
                this.showFailMessage(view, "");
            } else {
                // 失败且无结果时，直接显示失败原因
                this.showFailMessage(view, taskInfo.getFailureReason());
            }
            return;
        }

        // 任务成功，没有结果数据则无需处理
        if (StringUtils.isBlank(strData)) {
            return;
        }

        // 有取值，直接将取值转为Map，看是否有导入日志
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
        // 如果失败了
        if (data.containsKey("fail") && data.containsKey("failmessage")) {
            // Both keys must be present. A fail flag of true with a blank message falls through to
            // the logid check.
            boolean fail = (boolean) data.get("fail");
            String failmessage = (String) data.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                view.showErrMessage(failmessage, "");
                return;
            }
        }

        Object logId = data.get("logid");
        // Without a non-blank logid nothing more is shown.
        if (StringUtils.isNotBlank(logId)) {
            this.showImportDetailForm(view, logId);
        }
    }

    private void showFailMessage(IFormView view, String message) {
        if (StringUtils.isBlank(message)) {
            message = ResManager.loadKDString("后台任务已终止，请刷新页面。",
                    "ImportTaskClick_1", "bos-import");
        }
        // A message over 50 characters that contains "Exception" or "exception" goes to an error
        // dialog. Anything else, such as a 30-character exception text, is shown as a
        // notification.
        if (message.length() > 50 &&
                (message.contains("Exception") || message.contains("exception"))) {
            view.showErrMessage(message, "");
        } else {
            view.showErrorNotification(message);
        }
    }

    private void showImportDetailForm(IFormView view, Object logId) {
        BillShowParameter showParameter = new BillShowParameter();
        String billFormId = null;
        // The parent entity id is the bill form's entity type for a list view, or the entity id
        // for a bill view. For any other view it stays null.
        if (view instanceof IListView) {
            IListView listview = (IListView) view;
            FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
            billFormId = config.getEntityTypeId();
        } else if (view instanceof IBillView) {
            billFormId = view.getEntityId();
        }
        showParameter.getCustomParams().put("ParentEntityId", billFormId);
        showParameter.setFormId("bos_importlog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(logId);
        view.showForm(showParameter);
    }

}
