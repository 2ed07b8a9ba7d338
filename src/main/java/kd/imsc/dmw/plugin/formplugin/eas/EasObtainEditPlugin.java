/*
 * Modal form that runs a background job to pull rows from an EAS database and shows its progress.
 * The caller passes the SQL, count SQL, target table name, JSON arrays of field names and the
 * button caption as custom parameters. On confirm, those parameters and the selected integration
 * connection are sent to EasObtainDataTask through the scheduler. The task id is kept in the page
 * cache, and the progress-bar callback polls the task with it. The "lockmark" field is set while
 * the job runs and blocks closing until the job succeeds or fails.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ProgressHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.EasObtainDataTask;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class EasObtainEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener, ProgresssListener {

    /**
     * Page-cache key under which click stores the dispatched task id and onProgress reads it back,
     * so the two can run in separate requests.
     */
    private static final String JOB_ID = "jobId";


    private static final Log logger = LogFactory.getLog(EasObtainEditPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok","dblinktest");
        // The "dblink" picker gets this plugin as its F7 listener so that only EAS connections can
        // be selected.
        BasedataEdit dbLinkEdit = this.getControl("dblink");
        dbLinkEdit.addBeforeF7SelectListener(this);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The confirm button caption comes from the caller's "name" parameter and is written as
        // zh_CN text into the button's "text" metadata.
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        Map<String, Object> styleMap = new HashMap<>(8);
        Map<String, Object> nameMap = new HashMap<>(8);
        styleMap.put("text", nameMap);
        nameMap.put("zh_CN", name);
        this.getView().updateControlMetadata("btnok", styleMap);

        // The progress bar stays hidden until a job is dispatched.
        this.getView().setVisible(Boolean.FALSE, "progressbarap");
    }


    /**
     * 集成连接字段，过滤eas类型
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only integration connections whose database_type equals "eas" are listed in the picker.
        QFilter qFilter = new QFilter("database_type", "=", "eas");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        final DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        // This check runs before the button key is examined, so both the confirm button and the
        // connection test fail early with the same message when no connection is chosen.
        if (null == dbLink) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先输入集成连接配置。",
                    "UserguideEASEditPlugin_19", "imsc-dmw-platform",
                    new Object[0]));
            return;
        }
        if (StringUtils.equals("btnok", controlKey)) {
            // Setting lockmark first means beforeClosed refuses to close the form from this point
            // until onProgress clears it.
            this.getModel().setValue("lockmark", true);
            this.getView().setVisible(Boolean.TRUE, "progressbarap");
            String tableName = (String) this.getView().getFormShowParameter().getCustomParam("eastablename");
            String sql = (String) this.getView().getFormShowParameter().getCustomParam("sql");
            String countSql = (String) this.getView().getFormShowParameter().getCustomParam("countsql");
            String xhFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("xhFields");
            String easFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("easFields");
            // The connection is passed to the job by primary key only, since the task runs outside
            // this view.
            Long dbLinkId = (Long) dbLink.getPkValue();

            //后台任务处理获取数据
            Map<String, Object> param = new HashMap<>(8);
            param.put("sql",sql);
            param.put("countsql",countSql);
            param.put("dbLinkId",dbLinkId);
            param.put("eastablename",tableName);
            param.put("xhFields",xhFieldsStr);
            param.put("easFields",easFieldsStr);

            // The job is built with this view and the parameter map, and its app id is set to
            // "dmw" before it is dispatched.
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                    ResManager.loadKDString("获取EAS数据任务", "EasObtainEditPlugin_4",
                            "imsc-dmw-platform", new Object[0]),
                    EasObtainDataTask.class.getName(), "", this.getView(), param);
            jobFormInfo.getJobInfo().setAppId("dmw");
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            // The task id must be cached before progressBar.start, because the first progress
            // callback reads it.
            getView().getPageCache().put(JOB_ID, taskId);
            ProgressBar progressBar = this.getView().getControl("progressbarap");
            // The finished flag is reset here, so a second run on the same form goes through the
            // two-step finish in onProgress again.
            ProgressHelper.setFinished(this.getView(),false);
            updateProgress(0,"underway");
            progressBar.start();

        } else {
            EasQueryHelper.dbLinkTestClick(dbLink, this.getView());
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar progressBar = this.getView().getControl("progressbarap");

        //后台任务，更新进度条设置
        String taskId = getView().getPageCache().get(JOB_ID);
        // Each callback queries the scheduler again, so the bar reflects the task's own progress
        // value, not a local counter.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        Map<String, Object> customData = ScheduleHelper.getTaskCustomData(taskInfo);
        int progress = taskInfo.getProgress();
        if (taskInfo.isFailure()) {
            updateProgress(progress, "fail");
            this.getModel().setValue("lockmark", false);
            // A message the task put in its custom data under "errmsg" takes priority; otherwise
            // the scheduler's failure reason is shown and logged.
            String errMsg = customData.get("errmsg")==null ? taskInfo.getFailureReason() : (String) customData.get("errmsg");
            this.getView().showErrorNotification(errMsg);
            logger.error(errMsg);
            progressBar.stop();
        } else {
            // Completion takes two callbacks: the first one that sees 100 marks the view finished
            // and holds the bar at 99, and the next one sees the flag, shows 100, unlocks, stops
            // the bar and refreshes the parent.
            if (progress == 100) {
                if (ProgressHelper.isFinished(this.getView())) {
                    evt.setProgress(progress);
                    updateProgress(progress, "success");
                    this.getModel().setValue("lockmark", false);
                    progressBar.stop();
                    IFormView parentView = this.getView().getParentView();
                    // 刷新父界面
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                } else {
                    // 首次到达100%时先停在99%并标记完成，下一次回调再结束
                    ProgressHelper.setFinished(this.getView(),true);
                    evt.setProgress(99);
                    updateProgress(99, "success");
                }
            } else {
                evt.setProgress(progress);
                updateProgress(progress, "underway");
            }
        }

    }

    /**
     * 进度条关闭校验
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // While lockmark is true, which covers the whole time a job is running, every close
        // request is cancelled.
        Boolean lockMark = (Boolean) this.getModel().getValue("lockmark");
        if (Boolean.TRUE.equals(lockMark)) {
            e.setCancel(true);
        }
    }

    /**
     * 更新进度条的状态
     */
    private void updateProgress(int rate, String status) {
        ProgressBar progressBar = this.getControl("progressbarap");
        String title;
        // styleMap stays empty, so the metadata update at the end sends no style changes; the
        // title itself goes through the "progresstitle" field.
        Map<String, Object> styleMap = new HashMap<>(2);
        // A failure title wins over any rate, so a task that fails at 100 still shows the failure
        // text.
        if ("fail".equals(status)) {
            title = ResManager.loadKDString("获取失败或中断，请检查错误!",
                    "EasObtainEditPlugin_3", "imsc-dmw-platform", new Object[0]);
        } else {
            // A rate of exactly 100 without failure is reached only from the second finishing
            // callback, which is the only place the success notification is shown.
            if (rate == 100) {
                title = ResManager.loadKDString("已完成获取", "EasObtainEditPlugin_2",
                        "imsc-dmw-platform", new Object[0]);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "EasObtainEditPlugin_0", "imsc-dmw-platform",
                        new Object[0]));
            } else {
                title = ResManager.loadKDString("数据获取中……", "EasObtainEditPlugin_1", "imsc-dmw-platform", new Object[0]);

            }
        }
        progressBar.setPercent(rate);
        this.getModel().setValue("progresstitle", title);
        this.getView().updateControlMetadata("progressbarap", styleMap);
    }


}
