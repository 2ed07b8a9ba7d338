/*
 * Runs the progress form for a multi-object import job. After data binding it loads the job from
 * the page cache or a form parameter, fetches the task attachment, writes the file and object info
 * into the job params and starts the progress bar. The first progress tick sends the job to the
 * scheduler and caches the returned service id. Later ticks poll the task status and the import
 * result to update the title, counts, colour and buttons. Flags, the service id, the serialized
 * job and the total count all live in the page cache. Stop and background actions go through
 * confirm dialogs whose callback either resumes the bar or ends or hands off the task.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.multiimport.MultiImportServiceTaskImpl;
import kd.imsc.dmw.engine.multiimport.helper.ImportServiceManagerHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.ImportTotalResult;
import kd.imsc.dmw.enums.ImpFailCodeEnum;

/**
 * 任务进度表单
 *
 */
public class ImportServiceProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(ImportServiceProgressFormPlugin.class);
    /**
     * 标题
     */
    private static final String TITLE = "title";
    /**
     * 进度条
     */
    private static final String PROGRESSBAR = "progressbar";
    /**
     * 总数面板
     */
    private static final String TOTAL_FLEX = "totalflexpanel";
    /**
     * 总数值
     */
    private static final String TOTAL_COUNT = "totalcount";
    /**
     * 成功面板
     */
    private static final String SUCCESS_FLEX = "successflexpanel";
    /**
     * 成功值
     */
    private static final String SUCCESS_COUNT = "successcount";
    /**
     * 成功提示
     */
    private static final String SUCCESS_HINT = "successhint";
    /**
     * 成功单位
     */
    private static final String SUCCESS_UNIT = "successunit";
    /**
     * 失败面板
     */
    private static final String FAIL_FLEX = "failflexpanel";
    /**
     * 失败值
     */
    private static final String FAIL_COUNT = "failcount";
    /**
     * 失败提示
     */
    private static final String FAIL_HINT = "failhint";
    /**
     * 失败单位
     */
    private static final String FAIL_UNIT = "failunit";
    /**
     * 等待面板
     */
    private static final String WAIT_FLEX = "waitflexpanel";
    /**
     * 等待值
     */
    private static final String WAIT_COUNT = "waitcount";
    /**
     * 等待提示
     */
    private static final String WAIT_HINT = "waithint";
    /**
     * 等待单位
     */
    private static final String WAIT_UNIT = "waitunit";
    /**
     * 进度文本
     */
    private static final String PROGRESS_LAB = "progress";
    /**
     * 停止按钮
     */
    private static final String BTN_STOP = "btnstop";
    /**
     * 后台执行按钮
     */
    private static final String BTN_BG = "btnbg";
    /**
     * 关闭按钮
     */
    private static final String BTN_CLOSE = "btnclose";
    /**
     * 页面缓存标识-附件下载状态（下载失败时为FALSE）
     */
    private static final String DOWNLOADING = "is_download";
    /**
     * 页面缓存标识-是否已开始（开始进度条）
     */
    private static final String IS_START_KEY = "is_start";
    /**
     * 页面缓存标识-是否已完成（结束进度条）
     */
    private static final String IS_FINISH_KEY = "is_finish";
    /**
     * 页面缓存标识-缓存importServiceId
     */
    private static final String IMPORT_SERVICE_ID_KEY = "imp_s_id";
    /**
     * 页面缓存标识-缓存job引用(JobFormInfo)
     */
    private static final String JOB_FORM_INFO = "job_f_i";
    /**
     * 页面缓存标识-缓存总数
     */
    private static final String IMPORT_TOTAL_COUNT = "im_t_c";
    /**
     * 页面缓存标识-确认后台执行
     */
    private static final String CHANGE_BG = "change_bg";

    /**
     * Set only by closeForm, just before it calls view.close(), so that beforeClosed lets that
     * close through instead of cancelling it or turning it into a stop or background prompt.
     */
    private boolean canClose = false;
    /**
     * Keyed by whether every configured object succeeded; setProgressStyle looks up green for true
     * and red for false.
     */
    private static final Map<Boolean, String> colorMap = new HashMap<>(2);

    static {
        // 绿色
        colorMap.put(Boolean.TRUE, "#1BA854");
        // 红色
        colorMap.put(Boolean.FALSE, "#FB2323");
    }

    /**
     * Makes this plugin the bar's progress listener, so onProgress fires on each tick once
     * startBar has run, and routes clicks on the three buttons to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl(PROGRESSBAR);
        // 进度条事件
        bar.addProgressListener(this);
        this.addClickListeners(BTN_STOP, BTN_BG, BTN_CLOSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Buttons and result panels start hidden; setButtonVisible reveals the permitted buttons
        // after dispatch, and updateImportResultInfo reveals the count panels.
        this.getView().setVisible(Boolean.FALSE, BTN_STOP, BTN_BG, BTN_CLOSE, TOTAL_FLEX, TOTAL_COUNT,
                SUCCESS_FLEX, SUCCESS_COUNT, SUCCESS_HINT, SUCCESS_UNIT, FAIL_FLEX, FAIL_COUNT, FAIL_HINT, FAIL_UNIT,
                WAIT_FLEX, WAIT_COUNT, WAIT_HINT);
        // Runs as soon as the form is bound and ends by starting the bar, which in turn drives
        // dispatch through onProgress.
        doFileDownLoad();
    }

    @Override
    public void click(EventObject e) {
        // Each button key maps to one action: stop and background each open a confirm dialog
        // unless the task has finished, and close ends the form directly.
        Control source = (Control) e.getSource();

        if (StringUtils.equals(source.getKey(), BTN_STOP)) {
            stop();
            return;
        }
        if (StringUtils.equals(source.getKey(), BTN_BG)) {
            tranBackground();
            return;
        }
        if (StringUtils.equals(source.getKey(), BTN_CLOSE)) {
            closeForm();
        }
    }


    @Override
    public void onProgress(ProgressEvent e) {
        // The start flag is read before it is set to true, so only the first tick can dispatch.
        // For example, tick one has start false and no id, so it dispatches; tick two finds the id
        // and polls. If the flag is set but no id is cached, the tick does nothing.
        String importServiceId = getImportServiceId();
        boolean start = isStart();
        setStart(true);
        if (!start && StringUtils.isEmpty(importServiceId)) {
            setTitleInfo(ResManager.loadKDString("开始导入", "ImportServiceProgressFormPlugin_2",
                    "imsc-dmw-platform"));
            dispatchTask();
            return;
        }
        if (!StringUtils.isEmpty(importServiceId)) {
            updateTaskProgress(e);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Before the first tick, closing is cancelled unless the download flag equals "FALSE" in
        // any case. A flag of "TRUE" or a missing flag blocks the close; "FALSE", set when the
        // attachment could not be read, allows it.
        if (!isStart()) {
            // 任务未开启时，除非附件下载失败，否则阻止关闭
            String down = this.getView().getPageCache().get(DOWNLOADING);
            e.setCancel(!StringUtils.isNotEmpty(down) || !down.equalsIgnoreCase("FALSE"));
            return;
        }
        if (canClose || isFinished()) {
            // 可以关闭 任务已结束
            return;
        }
        // For a running task, a close request becomes a stop prompt if the job can stop, otherwise
        // a background prompt if it allows that, and in every case the form stays open.
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        String importServiceId = getImportServiceId();
        if (StringUtils.isEmpty(importServiceId)) {
            return;
        }
        if (jobFormInfo.isCanStop()) {
            stop();
            e.setCancel(true);
            return;
        }
        if (jobFormInfo.isCanBackground()) {
            tranBackground();
            e.setCancel(true);
            return;
        }
        //任务进度界面，只要是任务未结束，依然需要阻止本界面关闭
        e.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Both prompts pause the bar, so any answer other than Yes restarts it. A Yes with the
        // background callback id hands the task off; a Yes from the stop prompt (callback id
        // "continue_stop") terminates it.
        if (evt.getResult() != MessageBoxResult.Yes) {
            // 继续执行
            startBar();
            return;
        }
        if (StringUtils.equals(evt.getCallBackId(), CHANGE_BG)) {
            doTranBackground();
            return;
        }
        doStop();
    }

    /**
     * 从页面缓存中读取job引用
     */
    private JobFormInfo getJobFormInfo() {
        // The cached copy is tried first because doFileDownLoad stores an updated job there. The
        // form parameter "im_j_i" holds the original without the file info.
        String jobStr = readPageCacheByKey(JOB_FORM_INFO);
        if (StringUtils.isEmpty(jobStr)) {
            // 页面缓存中没有时，从表单参数中读取
            jobStr = (String) this.getView().getFormShowParameter().getCustomParam("im_j_i");
        }
        if (StringUtils.isEmpty(jobStr)) {
            // With no job in either place the form closes and a KDException is thrown, so callers
            // get a parsed job or an exception.
            this.getView().close();
            throw new KDException(new ErrorCode("100021", ResManager.loadKDString("无任何多对象导入信息"
                    , "ImportServiceProgressFormPlugin_0"
                    , "imsc-dmw-platform")));
        }
        return SerializationUtils.fromJsonString(jobStr, JobFormInfo.class);
    }

    /**
     * 获取task ID
     */
    private long getTaskId() {
        // The "im_t_id" form parameter is cast straight to long, so it must be present and hold a
        // Long.
        return (long) this.getView().getFormShowParameter().getCustomParam("im_t_id");
    }

    /**
     * 根据页面缓存key读取页面缓存
     */
    private String readPageCacheByKey(String key) {
        return this.getView().getPageCache().get(key);
    }

    /**
     * 写入页面缓存
     */
    private void putPageCache(String key, String value) {
        this.getView().getPageCache().put(key, value);
    }

    /**
     * 获取页面缓存中的importServiceId
     */
    private String getImportServiceId() {
        return getPageCache().get(IMPORT_SERVICE_ID_KEY);
    }

    /**
     * 缓存importServiceId
     */
    private void setImportServiceId(String importServiceId) {
        getPageCache().put(IMPORT_SERVICE_ID_KEY, importServiceId);
    }

    /**
     * 获取页面缓存中的是否已开始状态
     */
    private boolean isStart() {
        // A blank value means not started; otherwise Boolean.parseBoolean applies, so any text
        // other than "true", in any case, also reads as false.
        String start = getPageCache().get(IS_START_KEY);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    /**
     * 缓存是否已开始
     */
    private void setStart(boolean start) {
        getPageCache().put(IS_START_KEY, String.valueOf(start));
    }

    /**
     * 获取页面缓存中是否已完成状态
     */
    private boolean isFinished() {
        // Same parsing as isStart: a blank value or any text other than "true" reads as not
        // finished.
        String finished = getPageCache().get(IS_FINISH_KEY);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    /**
     * 缓存是否已完成
     */
    private void setFinished(boolean finished) {
        getPageCache().put(IS_FINISH_KEY, String.valueOf(finished));
    }

    /**
     * 获取进度条控件
     */
    private ProgressBar getProgressBar() {
        return this.getView().getControl(PROGRESSBAR);
    }

    /**
     * 设置进度值
     */
    private void setProgressValue(int progress) {
        Label lblProgress = this.getView().getControl(PROGRESS_LAB);
        // Writes the percentage into the label beside the bar; for example, 42 becomes "42%".
        lblProgress.setText(String.format("%d", progress) + "%");
    }

    /**
     * 执行附件下载操作
     */
    private void doFileDownLoad() {
        // Marked "TRUE" first so that beforeClosed blocks closing while this runs. It is switched
        // to "FALSE" only when the attachment cannot be read, which is the one case where closing
        // before start is allowed.
        this.getView().getPageCache().put(DOWNLOADING, "TRUE");
        JobFormInfo jobFormInfo = getJobFormInfo();
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Map<String, Object> params = jobInfo.getParams();
        String mulImpInfoStr = (String) params.get("std_im_t_t");
        // The "std_im_t_t" param is a JSON array of sub-object configurations. Their form ids are
        // the entities marked failed if the import cannot begin.
        List<SubDataConfigureInfo> infoList = JSON.parseArray(mulImpInfoStr, SubDataConfigureInfo.class);
        List<String> formIdList = infoList.stream().map(info -> info.getInstallInfo().getFormId()).collect(Collectors.toList());

        // Reads the uploaded template file from the task's attachment panel "attachmentpanelap".
        Map<String, Object> attachmentInfo = MultiImpTaskHelper.getTaskAttachment(getTaskId(), "attachmentpanelap");
        if (attachmentInfo == null) {
            this.getView().getPageCache().put(DOWNLOADING, "FALSE");
            this.getView().showErrorNotification(ResManager.loadKDString("附件信息获取失败，无法进行模板数据下载"
                    , "ImportServiceProgressFormPlugin_1"
                    , "imsc-dmw-platform"));
            // 刚建立的任务， 更新实体导入失败
            MultiImpTaskHelper.failTaskByEntityBeforeImport(getTaskId(), formIdList);
            return;
        }
        // Split at the last dot: "a.b.xlsx" gives name "a.b" and format "xlsx".
        String[] nameArrays = (((String) attachmentInfo.get("name")).split("\\.(?=[^.]*$)"));
        // 缓存文件信息到jobInfo中
        params.put("im_f_i", new JSONObject()
                .fluentPut("url", (String) attachmentInfo.get("url"))
                .fluentPut("name", nameArrays[0])
                .fluentPut("format", nameArrays[1])
                .toJSONString());
        // 缓存对象信息
        params.put("std_im_t_t", JSON.toJSONString(infoList));

        // Writing the enriched job back to the page cache is what lets getJobFormInfo, and so
        // dispatchTask, see the file info.
        jobInfo.setParams(params);
        jobFormInfo.setJobInfo(jobInfo);
        putPageCache(JOB_FORM_INFO, SerializationUtils.toJsonString(jobFormInfo));
        // The total count is the number of configured objects. updateImportResultInfo reads it
        // back to show the total and to work out the waiting count.
        putPageCache(IMPORT_TOTAL_COUNT, String.valueOf(infoList.size()));
        setProgressValue(0);
        // Starting the bar is what produces the onProgress ticks, the first of which dispatches
        // the task.
        startBar();
    }

    /**
     * Parses the same "std_im_t_t" list as doFileDownLoad, taken from the cached job, to get the
     * form ids to mark failed.
     */
    private List<String> getImportFormIdList() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Map<String, Object> params = jobInfo.getParams();
        String mulImpInfoStr = (String) params.get("std_im_t_t");
        List<SubDataConfigureInfo> infoList = JSON.parseArray(mulImpInfoStr, SubDataConfigureInfo.class);
        return infoList.stream().map(info -> info.getInstallInfo().getFormId()).collect(Collectors.toList());
    }


    /**
     * 进度条启动
     */
    private void startBar() {
        ProgressBar bar = getProgressBar();
        bar.start();
    }

    /**
     * 进度条停止
     */
    private void stopBar() {
        ProgressBar bar = getProgressBar();
        bar.stop();
    }

    /**
     * 关闭界面
     */
    private void closeForm() {
        // Set before the close so beforeClosed does not cancel it. The task's progress page link
        // is then cleared and the service id, if any, is returned to the parent.
        canClose = true;
        // 清除任务关联的进度页面
        TaskClientProxy.setProgressPageId(getImportServiceId(), "");
        // 界面因为关闭了，所以需要将界面之前的返回消息返回
        returnResult("");
        this.getView().close();
    }

    /**
     * 调度任务
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        // If the job has no app id, the form's service app id is used before dispatch.
        if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
            jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
        }
        // The scheduler returns the service id. Caching it switches later onProgress ticks from
        // dispatching to polling, and it is also written back to the task record.
        String serviceId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        setImportServiceId(serviceId);
        setButtonVisible(jobFormInfo);
        // 创建后回写serviceId
        MultiImpTaskHelper.importServiceIdWriteBack(getTaskId(), serviceId);
    }

    /**
     * 更新任务进度
     */
    private void updateTaskProgress(ProgressEvent e) {
        // Checks run in a fixed order: a BEGIN status first, then the overall import result code,
        // then whether the task is still running, and finally the terminal FAILED or COMPLETED
        // handling.
        TaskInfo taskInfo = ImportServiceManagerHelper.getTaskInfoById(getImportServiceId());
        logger.info("taskInfo progress {} status {} ", taskInfo.getProgress(), taskInfo.getStatus());
        String status = taskInfo.getStatus();
        if (StringUtils.equalsIgnoreCase("BEGIN", status)) {
            setTitleInfo(ResManager.loadKDString("任务执行开始", "ImportServiceProgressFormPlugin_3",
                    "imsc-dmw-platform"));
            // At BEGIN the bar is held at 0 and only the "importing" placeholder is shown.
            e.setProgress(0);
            updateImportResultInfo("RUNNING", null);
            return;
        }
        ImportTotalResult importResult = ImportServiceManagerHelper.getImportResultByTaskId(getImportServiceId());
        logger.info("taskInfo importResult {} ", JSON.toJSONString(importResult));
        // 判断全局结果是否正常
        if (importResult.getCode() != MultiImportServiceTaskImpl.TASK_IMPORT_START) {
            this.getView().getPageCache().put(DOWNLOADING, "FALSE");
            switch (importResult.getCode()) {
                // An execution error or a download error both fill the bar to 100, stop it, leave
                // only the close button, and mark every configured entity failed. The download
                // code only updates the title.
                case MultiImportServiceTaskImpl.TASK_CODE_ERROR:
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("任务执行出错，请联系开发人员查询：%1$s"
                                    , "ImportServiceProgressFormPlugin_5", "imsc-dmw-platform"),
                                    importResult.getMsg()));
                    setProgressValue(100);
                    stopBar();
                    this.getView().setVisible(Boolean.FALSE, BTN_STOP, BTN_BG);
                    this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
                    // 此处更新实体导入失败
                    MultiImpTaskHelper.failTaskByEntityBeforeImport(getTaskId(), getImportFormIdList());
                    break;
                case MultiImportServiceTaskImpl.TASK_CODE_DOWNLOAD:
                    setTitleInfo(ResManager.loadKDString("下载导入文件", "ImportServiceProgressFormPlugin_4",
                            "imsc-dmw-platform"));
                    break;
                case MultiImportServiceTaskImpl.TASK_CODE_DOWNLOAD_ERROR:
                    this.getView().showErrorNotification(ResManager.loadKDString("附件下载失败！",
                            "ImportServiceProgressFormPlugin_6",
                            "imsc-dmw-platform"));
                    setProgressValue(100);
                    stopBar();
                    this.getView().setVisible(Boolean.FALSE, BTN_STOP, BTN_BG);
                    this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
                    // 此处更新实体导入失败
                    MultiImpTaskHelper.failTaskByEntityBeforeImport(getTaskId(), getImportFormIdList());
                    break;
                default:
                    break;
            }
            return;
        }
        // 总体结果正常，判断任务结束状态
        if (StringUtils.equalsIgnoreCase("RUNNING", status) || taskInfo.getProgress() < 100) {
            this.setTitleInfo(ResManager.loadKDString("任务执行中", "ImportServiceProgressFormPlugin_7",
                    "imsc-dmw-platform"));
            e.setProgress(taskInfo.getProgress() >= 100 ? 99 : taskInfo.getProgress());
            setProgressValue(taskInfo.getProgress() >= 100 ? 99 : taskInfo.getProgress());
            updateImportResultInfo("RUNNING", null);
            return;
        }
        // 任务结束了
        int failCount = updateImportResultInfo("COMPLETE", importResult);

        if (StringUtils.equalsIgnoreCase("FAILED", status)) {
            // 失败
            this.setFinished(true);
            e.setProgress(100);
            setProgressValue(100);
            // The raw failure reason is shown in an error dialog when stack traces are enabled;
            // otherwise it is appended to a generic notification.
            if (isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                //任务执行出错，详情请查阅日志 %1s
                String errMsg = String.format(ResManager.loadKDString("任务执行出错，详情请查阅日志 %1s"
                        , "ImportServiceProgressFormPlugin_8"
                        , "imsc-dmw-platform"), taskInfo.getFailureReason()
                );
                this.getView().showErrorNotification(errMsg);
            }
            stopBar();
            this.getView().setVisible(Boolean.FALSE, BTN_STOP, BTN_BG);
            this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
            // 刚建立的任务， 更新实体导入失败
            MultiImpTaskHelper.failTaskByEntityBeforeImport(getTaskId(), getImportFormIdList());
            return;
        }
        // COMPLETED, or a progress of exactly 100, counts as success. A status other than FAILED
        // or COMPLETED with progress above 100 matches neither branch, so the tick changes only
        // the counts.
        if (StringUtils.equalsIgnoreCase("COMPLETED", status) || taskInfo.getProgress() == 100) {
            // 成功
            this.setFinished(true);
            setProgressValue(100);
            e.setProgress(100);
            setTitleInfo(ResManager.loadKDString("任务执行完毕",
                    "ImportServiceProgressFormPlugin_9",
                    "imsc-dmw-platform"));
            this.getView().setVisible(Boolean.FALSE, BTN_STOP, BTN_BG);
            this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
            stopBar();
            // The form closes by itself only when no object failed. updateImportResultInfo returns
            // -1 when there are no per-object results, so in that case the form stays open.
            if (failCount == 0) {
                closeForm();
            }
        }
    }


    /**
     * 停止导入任务
     */
    private void stop() {
        // 已经结束了，所以点击停止就是直接关闭
        if (isFinished()) {
            // Once the task has finished, the stop button simply closes the form.
            closeForm();
            return;
        }
        // The callback id "continue_stop" differs from CHANGE_BG, so a Yes answer here reaches
        // doStop through confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_stop", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("继续执行", "ImportServiceProgressFormPlugin_10",
                        "imsc-dmw-platform"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("终止执行", "ImportServiceProgressFormPlugin_11",
                        "imsc-dmw-platform"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？",
                "ImportServiceProgressFormPlugin_12",
                "imsc-dmw-platform");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        // The bar is paused while the dialog is open; confirmCallBack restarts it if the user
        // chooses to continue.
        stopBar();
    }

    private void doStop() {
        // Every configured entity is marked failed as terminated. If a service id exists, the
        // scheduler task is stopped and the task client proxy is told to suspend it; the form then
        // closes.
        stopBar();
        logger.info("终止导入任务");
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo == null) {
            closeForm();
            return;
        }
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Map<String, Object> params = jobInfo.getParams();
        String mulImpInfoStr = (String) params.get("std_im_t_t");
        List<SubDataConfigureInfo> infoList = JSON.parseArray(mulImpInfoStr, SubDataConfigureInfo.class);
        List<String> formIdList = infoList.stream().map(info -> info.getInstallInfo().getFormId()).collect(Collectors.toList());

        MultiImpTaskHelper.failTaskWhenServiceTerminated(getTaskId(), formIdList);

        String importServiceId = this.getImportServiceId();
        if (!StringUtils.isEmpty(importServiceId)) {
            ImportServiceManagerHelper.stopTaskById(importServiceId);
            // 通知任务客户端代理挂起该任务
            TaskClientProxy.suspend(getJobFormInfo(), importServiceId);
        }
        closeForm();
    }

    /**
     * 切换到后台执行
     */
    private void tranBackground() {
        // Mirrors stop: a finished task just closes, otherwise a confirm dialog with the CHANGE_BG
        // callback id opens and the bar pauses.
        if (isFinished()) {
            closeForm();
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_BG, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "ImportServiceProgressFormPlugin_13", "imsc-dmw-platform"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("后台执行", "ImportServiceProgressFormPlugin_14",
                        "imsc-dmw-platform"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？", "ImportServiceProgressFormPlugin_15",
                "imsc-dmw-platform");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        stopBar();
    }

    private void doTranBackground() {
        // The form is closed first; the service id is still read from the page cache afterwards.
        closeForm();

        String impServiceId = getImportServiceId();
        if (StringUtils.isEmpty(impServiceId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(impServiceId);
        // A task already known to the task client proxy is left alone. Otherwise it is registered
        // and a one-off background subscriber is started on the thread pool to keep monitoring it.
        if (!TaskClientProxy.isExistTask(impServiceId)) {
            TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), getJobFormInfo(), impServiceId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
    }

    /**
     * 设置提示信息
     */
    private void setTitleInfo(String desc) {
        Label lblDesc = this.getControl(TITLE);
        lblDesc.setText(desc);
        // updateView pushes the new label text to the client within the current request.
        this.getView().updateView(TITLE);
    }

    /**
     * 更新导入数量信息
     */
    private int updateImportResultInfo(String status, ImportTotalResult importResult) {
        // While the status is RUNNING, or when there are no per-object results, only "importing"
        // is shown and -1 is returned instead of a fail count.
        if (importResult == null || "RUNNING".equals(status) || importResult.getImportMap() == null || importResult.getImportMap().isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, TOTAL_FLEX, TOTAL_COUNT);
            Label lblTotalCount = this.getView().getControl(TOTAL_COUNT);
            lblTotalCount.setText(ResManager.loadKDString("导入中",
                    "ImportServiceProgressFormPlugin_16",
                    "imsc-dmw-platform"));
            return -1;
        }
        // 显示导入结果统计
        this.getView().setVisible(Boolean.TRUE, TOTAL_FLEX, TOTAL_COUNT, SUCCESS_FLEX, SUCCESS_COUNT, SUCCESS_HINT, SUCCESS_UNIT
                , FAIL_FLEX, FAIL_COUNT, FAIL_HINT, FAIL_UNIT, WAIT_FLEX, WAIT_COUNT, WAIT_HINT, WAIT_UNIT);
        Map<String, ImportSimpleResult> importMap = importResult.getImportMap();
        Set<Map.Entry<String, ImportSimpleResult>> entries = importMap.entrySet();
        int totalCount = 0;
        int failCount = 0;
        int successCount = 0;
        for (Map.Entry<String, ImportSimpleResult> entry : entries) {
            ImportSimpleResult value = entry.getValue();
            // An entry whose fail code is SUCCESS counts as a success only if its fail count is 0,
            // and as a failure otherwise; every other fail code counts as a failure. For example,
            // entries with (SUCCESS, 0), (SUCCESS, 3) and one non-success code give success 1 and
            // fail 2.
            if (ImpFailCodeEnum.SUCCESS.getCode() == value.getFailCode().getCode()) {
                failCount = value.getFail() > 0 ? failCount + 1 : failCount;
                successCount = value.getFail() == 0 ? successCount + 1 : successCount;
            } else {
                failCount++;
            }
        }
        // The total comes from the count cached in doFileDownLoad, and waiting equals total minus
        // success minus fail. For example, a total of 5 with success 1 and fail 2 leaves 2
        // waiting.
        totalCount = Integer.parseInt(getPageCache().get(IMPORT_TOTAL_COUNT));
        Label lblTotalCount = this.getView().getControl(TOTAL_COUNT);
        lblTotalCount.setText(String.format(ResManager.loadKDString("共%d个业务对象："
                , "ImportServiceProgressFormPlugin_17", "imsc-dmw-platform"
                ), totalCount));

        Label lblSuccessCount = this.getView().getControl(SUCCESS_COUNT);
        lblSuccessCount.setText(String.valueOf(successCount));

        Label lblFailCount = this.getView().getControl(FAIL_COUNT);
        lblFailCount.setText(String.valueOf(failCount));

        Label lblWaitCount = this.getView().getControl(WAIT_COUNT);
        lblWaitCount.setText(String.valueOf(totalCount - successCount - failCount));

        // Green is used only when the total is positive and every object succeeded; otherwise the
        // colour is red.
        setProgressStyle((totalCount > 0) && (totalCount == successCount));
        return failCount;
    }

    /**
     * 设置按钮是否可见
     */
    private void setButtonVisible(JobFormInfo jobFormInfo) {
        // Only reveals buttons and never hides them; which buttons appear depends on the job's
        // stop and background permissions.
        if (jobFormInfo.isCanStop()) {
            this.getView().setVisible(Boolean.TRUE, BTN_STOP);
        }
        if (jobFormInfo.isCanBackground()) {
            this.getView().setVisible(Boolean.TRUE, BTN_BG);
        }
    }

    /**
     * 设置进度条样式
     */
    private void setProgressStyle(boolean success) {
        // 颜色
        Map<String, Object> map = new HashMap<>(1);
        // The same "fc" colour value is applied to both the percentage label and the bar.
        map.put("fc", colorMap.get(success));
        this.getView().updateControlMetadata(PROGRESS_LAB, map);
        this.getView().updateControlMetadata(PROGRESSBAR, map);
    }

    /**
     * 界面关闭，返回数据给调用方
     */
    private void returnResult(String msg) {
        Map<String, Object> dataMap = new HashMap<>(2);
        String impServiceId = getImportServiceId();
        // The service id is included only after dispatch. The message is always sent, and
        // closeForm passes an empty one.
        if (!StringUtils.isEmpty(impServiceId)) {
            dataMap.put("im_s_id", impServiceId);
        }
        dataMap.put("msg", msg);
        this.getView().returnDataToParent(dataMap);
    }

    /**
     * 是否让前端显示异常调用堆栈
     *
     * @return true:显示堆栈，false:不显示
     */
    private static boolean isShowStackTrace() {
        // A system property "exception_showstacktrace" equal to "true" wins. Otherwise the cached
        // public parameter "showstacktrace" is cast to boolean, and the default is false.
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        } else {
            Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
            if (cache != null && cache.size() > 0) {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace != null) {
                    return (boolean) isShowStackTrace;
                }
            }
        }
        return false;
    }
}
