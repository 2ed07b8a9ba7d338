/*
 * Runs one check item against a chosen data source as a scheduled job, shows the result, and lets
 * the user choose and start a repair. Repair options come from the JSON array in the custom
 * parameter checkitem_param, parsed once by getPageParams, and feed two dependent combos: repair
 * type, then repair explanation keyed by entry id. Clicking btnok dispatches a validate job, and a
 * confirmed dorepair dispatches a repair job. Both tag their task data with taskTypeObj, store the
 * task id in the model field taskid and cache the JobFormInfo in the page cache. The progress
 * bar's onProgress polls that task and branches on the tag to fill result fields, while the
 * tobackground confirm hands the task to the client background tracker and closes the dialog.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.CheckItemHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemRepairTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemValidateTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemValidateTaskClick;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * 检查项测试对话框 修改插件
 * CheckItemTestDlg
 *
 */
@SuppressWarnings("all")
public class CheckTestDlgEditPlugin extends AbstractImbdDymicPlugin implements ProgresssListener, ItemClickListener {

    /**
     * 配置日志记录器
     */
    private final static Log log = LogFactory.getLog(CheckTestDlgEditPlugin.class);
    /**
     * 执行修复回调ID
     */
    private static final String DO_REPAIR_CALLBACK = "dorepaircallback";
    /**
     * 执行转后台操作
     */
    private static final String TO_BACKGROUND_CONFIRM = "tobackgroundconfirm";

    /**
     * 检查项参数项详细信息 因多处使用，所以缓存下来
     */
    private List<Map> pageParams;

    /**
     * 注册按钮点击及进度条监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click routes events by control key, and the five keys registered below are the ones
        // handled there.
        addItemClickListeners("btnok");
        this.addClickListeners("btnok", "dorepair", "tobackground", "handfix", "community");
        // Registering this plugin as the progress listener is what makes onProgress run and poll
        // the scheduled task; without it the bar would never reach completion.
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    /**
     * 绑定数据后，隐藏修复后处理结果 不需要用户处理
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Result labels, the bar, the repair result area and the repair button stay hidden until a
        // task reports back; initProgress shows the bar again when the dialog is opened for an
        // existing task.
        this.getView().setVisible(Boolean.FALSE, "labelap311", "labelap31", "progressbarap", "fixresult", "dorepair",
                "flexpanelap2");
        //根据默认修复项显示或隐藏社区的地址和手工修复连接
        List<Map> maps = getPageParams();
        // The default option is the first map whose isdefaultrepair is true; when none matches, an
        // empty map is used, so repairpage and community are null and both links stay hidden.
        Map defaultRepair = maps.stream().filter(n -> (Boolean) n.get("isdefaultrepair"))
                .findFirst().orElseGet(HashMap::new);
        String page = (String) defaultRepair.get("repairpage");
        this.getView().setVisible(StringUtils.isNotEmpty(page), "handfix");
        String community = (String) defaultRepair.get("community");
        this.getView().setVisible(StringUtils.isNotEmpty(community), "community");
        // 初始化 进度条类型
        initProgress();
    }

    /**
     * 隐藏显示进度条
     */
    private void initProgress() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taskId = (String) customParams.get("taskid");
        // A taskid passed in when opening the dialog means a task is already running, so the bar
        // is shown and started and onProgress resumes polling it; without one, the bar waits until
        // a check is dispatched.
        if (StringUtils.isNotEmpty(taskId)) {
            this.getView().setVisible(Boolean.TRUE, "progressbarap");
            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.start();
        }
    }

    /**
     * 创建新数据后，设置默认的修复信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //维护 修复类型 默认信息
        List<Map> maps = getPageParams();
        // Same default choice as afterBindData; with no default option, every field set below
        // receives null.
        Map map = maps.stream().filter(n -> (Boolean) n.get("isdefaultrepair"))
                .findFirst().orElseGet(HashMap::new);
        String repairType = (String) map.get("checkrepairtype");
        this.getModel().setValue("repairtype", repairType);
        // The explanation combo's values are entry ids as text; Objects.toString with a null
        // default keeps a missing id as null rather than the text "null".
        this.getModel().setValue("repairillust", Objects.toString(map.get("entryid"), null));
        this.getModel().setValue("handfixurl", map.get("repairpage"));
        this.getModel().setValue("communityurl", map.get("community"));
        //设置修复类型 combo值
        setRepairTypeCombo(maps);
        //设置修复逻辑说明的 combo值
        setRepairIllustCombo(repairType, maps);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //设置taskid以及所有修复ID
        String taskId = (String) customParams.get("taskid");
        // doCheckService and doRepairService write the selected data source's key back into these
        // custom params, so a reopened dialog starts with the last selection.
        this.getModel().setValue("datasource", customParams.get("datasource"));
        taskIdSetValue(maps, customParams, taskId);
    }

    /**
     * Acts only when a task id was passed in. It copies the id into taskid so polling and the
     * background actions can find the task. When the task's custom data tags it as a repair task,
     * it restores the caller's check result and detail. When repairIds are given, it replaces the
     * default repair choice with the entry found in dmw_checkitem_eas for those ids.
     */
    private void taskIdSetValue(List<Map> maps, Map<String, Object> customParams, String taskId) {
        if (StringUtils.isNotEmpty(taskId)) {
            this.getModel().setValue("taskid", taskId);
            TaskInfo checkTask = ScheduleServiceHelper.queryTask(taskId);
            //修复任务时 设置传入的检查值和内容
            Object taskObj = ScheduleHelper.getTaskCustomData(checkTask).get("taskTypeObj");
            // Only a repair task needs the caller's check result restored; a check task produces
            // its own through checkBarDeal.
            if ("repairbar".equals(taskObj)) {
                this.getModel().setValue("checkresult", customParams.get("checkresult"));
                String checkDetail = (String) customParams.get("checkdetail");
                // checkdetail receives subDataDeal's result with limit 50 for display, while
                // checkdetail_tag keeps the full text.
                this.getModel().setValue("checkdetail", StringUtil.subDataDeal(checkDetail, 50));
                this.getModel().setValue("checkdetail_tag", checkDetail);
            }
            List repairIds = (List) customParams.get("repairIds");
            //设置修复类型
            if (CollectionUtils.isNotEmpty(repairIds)) {
                QFilter entryIdQfilter = new QFilter("entryentity.id", "in", repairIds);
                // queryOne returns a single row even when several ids match; with ids [12, 15],
                // whichever row comes back decides the type.
                DynamicObject entry = QueryServiceHelper.queryOne("dmw_checkitem_eas", "entryentity.checkrepairtype,entryentity.id", entryIdQfilter.toArray());
                // When no entry matches, the defaults set in afterCreateNewData stay in place.
                if (entry == null) {
                    return;
                }
                String repairTypeValue = (String) entry.get("entryentity.checkrepairtype");
                this.getModel().setValue("repairtype", repairTypeValue);
                this.getModel().setValue("repairillust", Objects.toString(entry.get("entryentity.id"), null));
                //需要设置修复逻辑说明的 combo值
                setRepairIllustCombo(repairTypeValue, maps);
            }
        }
    }

    /**
     * Only changes to repairtype and repairillust are handled here; other fields go to the
     * superclass alone.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("repairtype".equals(name)) {
            //修复类型改变 触发事件
            repairTypeChanged();
        } else if ("repairillust".equals(name)) {
            //修复逻辑说明发生改变
            repairIllustChanged();
        }
    }

    /**
     * 设置修复逻辑说明改变
     */
    private void repairIllustChanged() {
        // Shows or hides the hand-fix link, community link and repair button for the chosen
        // option, and copies the option's URLs into handfixurl and communityurl, which the click
        // handlers read.
        String value = (String) this.getModel().getValue("repairillust");
        // An empty selection, for example right after repairTypeChanged clears it, hides all three
        // actions.
        if (StringUtils.isEmpty(value)) {
            this.getView().setVisible(Boolean.FALSE, "community");
            this.getView().setVisible(Boolean.FALSE, "handfix");
            this.getView().setVisible(Boolean.FALSE, "dorepair");
            return;
        }
        List<Map> maps = getPageParams();
        // Options are matched by entry id as text: a combo value "12" matches a map whose entryid
        // is the number 12, since both sides become "12". When nothing matches, an empty map
        // leaves both URLs null and their links hidden.
        Map repairOption = maps.stream().filter(n -> String.valueOf(n.get("entryid")).equals(value))
                .findFirst().orElseGet(HashMap::new);
        String page = (String) repairOption.get("repairpage");
        this.getView().setVisible(StringUtils.isNotEmpty(page), "handfix");
        this.getModel().setValue("handfixurl", page);
        String community = (String) repairOption.get("community");
        this.getView().setVisible(StringUtils.isNotEmpty(community), "community");
        this.getModel().setValue("communityurl", community);
        Boolean isRepair = (Boolean) repairOption.get("issupportrepair");
        // issupportrepair of the chosen option alone decides whether the repair button is offered.
        this.getView().setVisible(isRepair, "dorepair");
    }

    /**
     * 修复类型改变设置
     */
    private void repairTypeChanged() {
        // A new type invalidates the chosen explanation, so the three action controls are hidden,
        // repairillust is cleared and the explanation combo is refilled with the new type's
        // options.
        List<Map> maps = getPageParams();
        String repairType = (String) this.getModel().getValue("repairtype");
        this.getView().setVisible(Boolean.FALSE, "community");
        this.getView().setVisible(Boolean.FALSE, "handfix");
        this.getView().setVisible(Boolean.FALSE, "dorepair");
        this.getModel().setValue("repairillust", null);
        //需要设置修复逻辑说明的 combo值
        setRepairIllustCombo(repairType, maps);
    }

    /**
     * 设置修复类型可选单
     */
    private void setRepairTypeCombo(List<Map> maps) {
        List<ComboItem> opItems = new ArrayList<>(4);
        ComboEdit repairTypeCombo = this.getView().getControl("repairtype");
        // Collecting into a set lists each type once, however many options share it; options of
        // types A, B, A give two items. Set iteration order is not fixed, so item order may vary
        // between openings.
        Set<String> checkRepairTypes = maps.stream().map(n -> (String) n.get("checkrepairtype"))
                .collect(Collectors.toSet());

        for (String repairType : checkRepairTypes) {
            // Types A and B get their own localized captions; any other code is still added, with
            // its code as value and an empty caption.
            String key = StringUtils.getEmpty();
            if ("A".equals(repairType)) {
                key = ResManager.loadKDString("星瀚中修复", "CheckTestDlgEditPlugin_7", "imsc-dmw-platform",
                        new Object[0]);
            } else if ("B".equals(repairType)) {
                key = ResManager.loadKDString("EAS中修复", "CheckTestDlgEditPlugin_8", "imsc-dmw-platform",
                        new Object[0]);
            }
            opItems.add(new ComboItem(new LocaleString(key), repairType));
        }
        repairTypeCombo.setComboItems(opItems);
    }

    /**
     * 根据修复类型 设置修复逻辑说明的可选单
     * 传来的是修复逻辑说明的ID
     */
    private void setRepairIllustCombo(String repairType, List<Map> maps) {
        List<ComboItem> opItems = new ArrayList<>(8);
        ComboEdit repairIllustCombo = this.getView().getControl("repairillust");
        // An empty type clears the combo. Otherwise, each option of that type becomes an item
        // captioned by repairillust with its entry id as value; options {11,A}, {12,B}, {13,A}
        // with type A yield items 11 and 13.
        if (StringUtils.isEmpty(repairType)) {
            repairIllustCombo.setComboItems(opItems);
            return;
        }
        List<Map> sameTypeRepairs = maps.stream().filter(n -> repairType.equals(n.get("checkrepairtype")))
                .collect(Collectors.toList());
        for (Map repairData : sameTypeRepairs) {
            String repairIllust = (String) repairData.get("repairillust");
            String entryId = String.valueOf(repairData.get("entryid"));
            opItems.add(new ComboItem(new LocaleString(repairIllust), entryId));
        }
        repairIllustCombo.setComboItems(opItems);
    }

    /**
     * Dispatches on the clicked control's key; dorepair and tobackground only open confirms, and
     * the real work happens in confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 进行检查的操作
            case "btnok":
                doCheckService();
                break;
            case "dorepair":
                // The two "\r\n" arguments fill %1$s and %2$s, splitting the warning into three
                // lines; the repair starts only after the user confirms.
                String msg = String.format(ResManager.loadKDString("执行操作前建议对数据进行备份,%1$s因执行操作影响系统现有数据，且操作无法回退，%2$s是否继续执行操作？",
                        "CheckTestDlgEditPlugin_9", "imsc-dmw-platform",
                        new Object[0]), "\r\n", "\r\n");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DO_REPAIR_CALLBACK));
                break;
            case "tobackground":
                // Passing this plugin as the listener target routes the confirm result back to
                // confirmCallBack here.
                checkToBackgroundConfirm(this);
                break;
            case "handfix":
                handFixClick();
                break;
            case "community":
                communityClick();
                break;
            default:
                break;
        }
    }

    /**
     * 点击查看社区
     */
    private void communityClick() {
        // The URL was set by afterCreateNewData or repairIllustChanged; when it is empty, the
        // click does nothing.
        String communityUrl = (String) this.getModel().getValue("communityurl");
        if(StringUtils.isNotEmpty(communityUrl)){
            this.getView().openUrl(communityUrl);
        }
    }

    /**
     * 点击手工修复
     */
    private void handFixClick() {
        //从检查结果中获取出手工修复的链接地址
        String fixUrl = (String) this.getModel().getValue("handfixurl");
        // Without a hand-fix target, or when getCheckItemLog returns null (task still running or
        // no check result yet), nothing is opened; in the running case getCheckItemLog has already
        // shown an error.
        if (StringUtils.isEmpty(fixUrl)) {
            return;
        }
        CheckItemLog checkItemLog = getCheckItemLog();
        if (checkItemLog == null) {
            return;
        }
        // The value "eas", in any letter case, selects the EAS hand-fix page; any other value is
        // treated as an entity number.
        if ("eas".equalsIgnoreCase(fixUrl)) {
            //跳转EAS界面
            Long checkItemId = (Long) getView().getFormShowParameter()
                    .getCustomParams().get("dmw_checkitem_eas");
            // The check item key comes from the dmw_checkitem_eas custom param. The key of its
            // migrationobject and the dblink key from getDbLinkId are passed to the page opener.
            DynamicObject checkItemObj = BusinessDataServiceHelper
                    .loadSingleFromCache(checkItemId, "dmw_checkitem_eas");
            DynamicObject migration = checkItemObj.getDynamicObject("migrationobject");
            CheckItemHelper.openHandFixPage(this.getView(), checkItemLog, (Long) migration.getPkValue(),
                    this.getDbLinkId());
        } else {
            //打开星瀚单据详情界面
            try {
                // Looking up the lowercased value as entity metadata checks that it names an
                // existing entity; a lookup failure becomes a business exception carrying the
                // cause's message, and no page opens.
                MetadataServiceHelper.getDataEntityType(fixUrl.toLowerCase());
            } catch (Exception e) {
                throw new DmwBizException(String.format(ResManager.loadKDString("打开手工修复页面失败,原因为:%s",
                        "CheckTestDlgEditPlugin_13", "imsc-dmw-platform",
                        new Object[0]), e.getMessage()));
            }
            CheckItemHelper.openXhFixPage(this.getView(), fixUrl, checkItemLog);
        }
    }

    /**
     * 从界面获取检查日志的内容
     *
     * @return CheckItemLog
     */
    private CheckItemLog getCheckItemLog() {
        // Returns null, after an error notice, while the task in taskid is still running. For a
        // check task, the result JSON comes straight from the task's checkResultResponse.
        // Otherwise the copy that checkBarDeal saved in checkdata_tag is used, so a repair task
        // reuses the last check's result. An empty JSON also yields null, which callers treat as a
        // signal to stop.
        CheckItemLog checkItemLog = new CheckItemLog();
        String taskId = (String) this.getModel().getValue("taskid");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo != null && !taskInfo.isTaskEnd()) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "任务正在执行中，请先等待执行完成。",
                    "CheckTestDlgEditPlugin_11", "imsc-dmw-platform", new Object[0]));
            return null;
        }
        Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
        Object taskObj = taskCustomData.get("taskTypeObj");
        String result;
        if ("checkbar".equals(taskObj)) {
            result = (String) taskCustomData.get("checkResultResponse");
        } else {
            result = (String) this.getModel().getValue("checkdata_tag");
        }
        if (StringUtils.isNotEmpty(result)) {
            checkItemLog = JSONObject.parseObject(result, CheckItemLog.class);
            return checkItemLog;
        }
        return null;
    }

    /**
     * 从界面获取所选数据源连接dblinkId
     *
     * @return dblinkId
     */
    private Long getDbLinkId() {
        // Expects a data source with a dblink; doCheckService and doRepairService check both
        // before any job is dispatched.
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        DynamicObject dbLink = dataSource.getDynamicObject("dblink");
        return (Long) dbLink.getPkValue();
    }


    /**
     * 检查转后台执行确认框 并执行操作
     */
    public void checkToBackgroundConfirm(IFormPlugin formPlugin) {
        //获取任务状态
        String taskId = (String) this.getModel().getValue("taskid");
        // Only a task that exists and has not ended can move to the background; otherwise a tip is
        // shown and no confirm appears.
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(taskId);
        if (checkTask == null || checkTask.isTaskEnd()) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台",
                    "CheckTestDlgEditPlugin_10", "imsc-dmw-platform", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString(
                        "确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开",
                        "CheckTestDlgEditPlugin_5", "imsc-dmw-platform", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(TO_BACKGROUND_CONFIRM, formPlugin));
    }

    /**
     * 界面点击确认后回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback id given when each confirm was shown selects the action; each handler
        // checks for a Yes result itself.
        String callBackId = event.getCallBackId();
        if (DO_REPAIR_CALLBACK.equals(callBackId)) {
            //确定执行修复的逻辑
            doRepairService(event);
        } else if (TO_BACKGROUND_CONFIRM.equals(callBackId)) {
            //点击确定后， 检查推送到后台执行
            toBackgroundService(event);
        }
    }

    /**
     * 点击是否 转到后台执行
     *
     * @param event 触发事件
     */
    private void toBackgroundService(MessageBoxClosedEvent event) {
        // Any result other than Yes leaves the dialog open and the task untouched.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String taskId = (String) this.getModel().getValue("taskid");
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The task is registered with the client tracker only if it is not already known;
            // either way its progress page id is reset before the dialog closes.
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = getJobFormInfo();

                // Registration needs the JobFormInfo cached at dispatch; with no cache entry, the
                // dialog still closes, but no tracker entry or monitor is created.
                if (jobFormInfo != null) {
                    TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
                            taskId);
                    // The subscriber, carrying the current request context, runs once on a pooled
                    // thread named after the simple class name plus "-background-monitor".
                    ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            // An empty progress page id detaches the task from this dialog, which is closed next.
            TaskClientProxy.setProgressPageId(taskId, "");
            this.getView().close();
        }
    }

    /**
     * 获取 jobForm的配置信息 在界面上
     */
    private JobFormInfo getJobFormInfo() {
        // A missing or blank cache entry yields null; otherwise the JSON written after dispatch is
        // deserialized.
        String str = this.getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    /**
     * 进度条完成后的一些处理
     */
    private void progressFinish(Boolean showLabel311, Boolean showLabel31) {
        // Dispatch calls this with (TRUE, FALSE) to show labelap311 and hide labelap31; a finished
        // check calls it with (FALSE, TRUE).
        this.getView().setVisible(showLabel311, "labelap311");
        this.getView().setVisible(showLabel31, "labelap31");
    }

    /**
     * 进度步骤完成事件
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // Called repeatedly while the bar runs. Each call re-reads the task by the model's taskid,
        // and the taskTypeObj tag in the task's custom data chooses the handler.
        log.info("执行onProgress方法");
        //首先查询出当前的任务状态
        String taskId = (String) this.getModel().getValue("taskid");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        Object taskObj = ScheduleHelper.getTaskCustomData(taskInfo).get("taskTypeObj");
        // Keeps the bar at 40 percent while the task runs; barCompleteDeal raises it to 100 once a
        // handler sees the end.
        evt.setProgress(40);
        if ("checkbar".equals(taskObj)) {
            checkBarDeal(evt, taskInfo);
        } else if ("repairbar".equals(taskObj)) {
            repairBarDeal(evt, taskInfo);
        } else {
            // A task carrying neither tag only stops the bar on failure and shows the failure
            // reason; otherwise polling goes on.
            if(taskInfo.isFailure()){
                barCompleteDeal(evt);
                String failureReason = taskInfo.getFailureReason();
                this.getView().showErrorNotification(failureReason);
            }
        }
    }

    /**
     * On failure, records repair status B and the task's errorMessage. On a normal end, copies
     * status, log and log id from the task's custom data. Both cases show the repair result area
     * and complete the bar; while the task still runs, neither branch applies and polling
     * continues.
     */
    private void repairBarDeal(ProgressEvent evt, TaskInfo taskInfo) {
        if (taskInfo.isFailure()) {
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String failureReason = taskInfo.getFailureReason();
            this.getModel().setValue("repairstatus", "B");
            String errorMessage = (String) taskCustomData.get("errorMessage");
            this.getModel().setValue("repairlog", StringUtil.subDataDeal(errorMessage, 50));
            this.getModel().setValue("repairlog_tag", errorMessage);
            this.getView().setVisible(Boolean.TRUE, "fixresult", "flexpanelap2");
            barCompleteDeal(evt);
            this.getView().showErrorNotification(failureReason);
        } else if (taskInfo.isTaskEnd()) {
            barCompleteDeal(evt);
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String repairStatus = (String) taskCustomData.get("repairstatus");
            this.getModel().setValue("repairstatus", repairStatus);
            String repairLog = (String) taskCustomData.get("repairlog");
            this.getModel().setValue("repairlog", StringUtil.subDataDeal(repairLog, 50));
            this.getModel().setValue("repairlog_tag", repairLog);
            // String.valueOf turns a missing log id into the text "null" rather than null.
            String repairLogId = String.valueOf(taskCustomData.get("repairlogid"));
            this.getModel().setValue("repairlogid", repairLogId);
            this.getView().setVisible(Boolean.TRUE, "fixresult", "flexpanelap2");
            // Repair status A hides the repair button and locks both repair combos.
            if ("A".equals(repairStatus)) {
                this.getView().setVisible(Boolean.FALSE, "dorepair");
                this.getView().setEnable(Boolean.FALSE, "repairtype");
                this.getView().setEnable(Boolean.FALSE, "repairillust");
            }
        }
    }

    /**
     * On failure, sets check result B with the error text, reopens the repair choices through
     * checkFailDeal and completes the bar. On a normal end, stores the result JSON, copies it into
     * the result fields and shows any earlier repair log.
     */
    private void checkBarDeal(ProgressEvent evt, TaskInfo taskInfo) {
        if (taskInfo.isFailure()) {
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String errorMessage = (String) taskCustomData.get("errorMessage");
            this.getModel().setValue("checkresult", "B");
            this.getModel().setValue("checkdetail", StringUtil.subDataDeal(errorMessage, 50));
            this.getModel().setValue("checkdetail_tag", errorMessage);
            checkFailDeal();
            barCompleteDeal(evt);
            this.getView().showErrorNotification(errorMessage);

        } else if (taskInfo.isTaskEnd()) {
            //检查工作完成
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String result = (String) taskCustomData.get("checkResultResponse");
            // Set even when empty, replacing any earlier check's JSON that getCheckItemLog would
            // otherwise read.
            this.getModel().setValue("checkdata_tag", result);
            if (StringUtils.isNotEmpty(result)) {
                CheckItemLog checkItemLog = JSONObject.parseObject(result, CheckItemLog.class);
                setCheckItemLogValue(checkItemLog);
            }
            //存在修复日志时 显示修复结果
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String repairId = (String) customParams.get("repairlogid");
            // Both an empty repairlogid and the text "null" count as absent; with a real id, the
            // status and log come from the dmw_repair_log record.
            if (StringUtils.isNotEmpty(repairId) && !"null".equals(repairId)) {
                this.getView().setVisible(Boolean.TRUE, "fixresult", "flexpanelap2");
                DynamicObject repairLogObj = BusinessDataServiceHelper.loadSingle(repairId, "dmw_repair_log");
                String repairStatus = repairLogObj.getString("repairstatus");
                this.getModel().setValue("repairstatus", repairStatus);
                String repairLog = repairLogObj.getString("repairlog");
                this.getModel().setValue("repairlog", StringUtil.subDataDeal(repairLog, 50));
                this.getModel().setValue("repairlog_tag", repairLog);
                String repairLogId = String.valueOf(taskCustomData.get("repairlogid"));
                this.getModel().setValue("repairlogid", repairLogId);
            }
            Object checkResult = this.getModel().getValue("checkresult");
            // Check result A locks the repair choice and hides the repair button; any other result
            // reopens the repair options.
            if ("A".equals(checkResult)) {
                this.getView().setEnable(Boolean.FALSE, "repairtype");
                this.getView().setEnable(Boolean.FALSE, "repairillust");
                this.getView().setVisible(Boolean.FALSE, "dorepair");
            } else {
                checkFailDeal();
            }
            progressFinish(Boolean.FALSE, Boolean.TRUE);
            barCompleteDeal(evt);

        }
    }

    /**
     * 检查失败的处理
     */
    private void checkFailDeal() {
        Object value = this.getModel().getValue("repairillust");
        List<Map> maps = getPageParams();
        // Uses the same text match on entryid as repairIllustChanged, so the repair button follows
        // the current selection's issupportrepair flag.
        Map repairOption = maps.stream().filter(n -> String.valueOf(n.get("entryid")).equals(value))
                .findFirst().orElseGet(HashMap::new);
        Boolean isRepair = (Boolean) repairOption.get("issupportrepair");
        this.getView().setVisible(isRepair, "dorepair");
        this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
        this.getView().setEnable(Boolean.TRUE, "repairtype");
        this.getView().setEnable(Boolean.TRUE, "repairillust");
    }

    /**
     * 完成进度条 并停止、隐藏进度条
     */
    private void barCompleteDeal(ProgressEvent evt) {
        // Sets 100 percent, stops the bar and hides it, which ends the onProgress calls.
        ProgressBar bar = this.getView().getControl("progressbarap");
        evt.setProgress(100);
        bar.stop();
        this.getView().setVisible(Boolean.FALSE, "progressbarap");
    }

    /**
     * 提交后
     * 进行检查
     */
    private void doCheckService() {
        //清空一些相关数据
        deleteCheckItemLogValue();
        // Result fields are cleared before validation, so they stay empty even if a check below
        // stops the dispatch.
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        if (dataSource == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先选择数据源。", "CheckTestDlgEditPlugin_0", "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObject dblink = dataSource.getDynamicObject("dblink");
        if (dblink == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "当前数据源中系统连接为空，请先维护系统连接数据。",
                    "CheckTestDlgEditPlugin_1", "imsc-dmw-platform", new Object[0]));
            return;
        }
        // The key is parsed from its text form, so the custom param may hold either a number or a
        // numeric string.
        Long checkItemId = Long.parseLong(getView().getFormShowParameter().getCustomParams().get("dmw_checkitem_eas").toString());
        //判断当前检查是否为进行状态
        String taskIdOld = (String) this.getModel().getValue("taskid");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        // A new dispatch is refused while the previous task in taskid has not ended; an empty or
        // unknown id lets it proceed.
        if (StringUtils.isNotEmpty(taskIdOld) && taskInfo != null && !taskInfo.isTaskEnd()) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "任务正在执行中，请先等待执行完成。",
                    "CheckTestDlgEditPlugin_11", "imsc-dmw-platform", new Object[0]));
            return;
        }

        this.getView().getFormShowParameter().getCustomParams().put("datasource", dataSource.getPkValue());
        //获取选择修复类型 ID列表
        Map<String, Object> param = new HashMap<>(4);
        List<Long> checkItemIds = Collections.singletonList(checkItemId);
        Object value = this.getModel().getValue("repairillust");
        Long repairIllust = null;
        // A selected value "12" becomes 12L and is sent as repairIds [12]; with no selection,
        // repairIds is null.
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            repairIllust = Long.parseLong((String) this.getModel().getValue("repairillust"));
        }
        Object repairLogId = this.getModel().getValue("repairlogid");
        param.put("checkitemids", checkItemIds);
        param.put("dblinkid", dblink.getPkValue());
        // Each check gets a fresh batch id: a random UUID with its hyphens removed, 32 hexadecimal
        // characters.
        String batch = UUID.randomUUID().toString().replace("-", "");
        param.put("batch", batch);
        //任务标识，确认任务执行类型
        Map<String, Object> data = new HashMap<>(8);
        // "checkbar" is the tag that onProgress, getCheckItemLog and taskIdSetValue compare
        // against the task's custom data to tell a check from a repair.
        data.put("taskTypeObj", "checkbar");
        param.put("repairIds", repairIllust == null ? null : Collections.singletonList(repairIllust));
        param.put("repairlogid", repairLogId);
        param.put("taskData", data);
        try {
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                    ResManager.loadKDString("检查项检查任务", "CheckTestDlgEditPlugin_12", "imsc-dmw-platform",
                            new Object[0])
                    , CheckItemValidateTask.class.getName(), CheckItemValidateTaskClick.class.getName(), this.getView(), param);
            jobFormInfo.getJobInfo().setAppId("dmw");
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            // The view switches to the running state only after dispatch returns an id, and taskid
            // is set so onProgress polls the new task.
            progressFinish(Boolean.TRUE, Boolean.FALSE);
            this.getView().setVisible(Boolean.TRUE, "progressbarap");
            ProgressBar bar = this.getView().getControl("progressbarap");
            setProgressPercent(bar, 40);
            bar.start();
            this.getModel().setValue("taskid", taskId);
            // Cached only after a successful dispatch. toBackgroundService reads it back to
            // register the background task.
            this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
        } catch (Exception e) {
            // Any failure while building or dispatching is logged and rethrown as a business
            // exception; the view is not switched, and taskid keeps the previous task.
            log.error("开始执行检查失败", e);
            throw new DmwBizException(ResManager.loadKDString("开始执行检查失败", "CheckTestDlgEditPlugin_15",
                    "imsc-dmw-platform", new Object[0]), e);
        }
    }

    /**
     * 设置进度球的进度百分比
     *
     * @param bar     进度球控件
     * @param percent 设置的百分比
     */
    private void setProgressPercent(ProgressBar bar, int percent) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Pushes the percentage straight to the client as a property of the bar's control key.
        proxy.setFieldProperty(bar.getKey(), "percent", percent);
    }

    /**
     * 执行修复的逻辑
     */
    private void doRepairService(MessageBoxClosedEvent event) {
        // Runs only on Yes. It repeats doCheckService's data source, dblink and running-task
        // checks, then requires a repair type, an explanation and a check result from
        // getCheckItemLog before dispatching CheckItemRepairTask.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
            if (dataSource == null) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选择数据源。", "CheckTestDlgEditPlugin_0", "imsc-dmw-platform", new Object[0]));
                return;
            }
            DynamicObject dbLink = dataSource.getDynamicObject("dblink");
            if (dbLink == null) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "当前数据源中系统连接为空，请先维护系统连接数据。",
                        "CheckTestDlgEditPlugin_1", "imsc-dmw-platform", new Object[0]));
                return;
            }
            //判断当前检查是否为进行状态
            String taskIdOld = (String) this.getModel().getValue("taskid");
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
            if (StringUtils.isNotEmpty(taskIdOld) && taskInfo != null && !taskInfo.isTaskEnd()) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "任务正在执行中，请先等待执行完成。",
                        "CheckTestDlgEditPlugin_11", "imsc-dmw-platform", new Object[0]));
                return;
            }
            //获取当前的修复类型
            String repairType = (String) this.getModel().getValue("repairtype");
            if (StringUtils.isEmpty(repairType)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选择修复类型。", "CheckTestDlgEditPlugin_6", "imsc-dmw-platform", new Object[0]));
                return;
            }
            String value = (String) this.getModel().getValue("repairillust");
            if (StringUtils.isEmpty(value)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选择修复逻辑说明。",
                        "CheckTestDlgEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                return;
            }
            CheckItemLog checkItemLog = getCheckItemLog();
            if (checkItemLog == null) {
                return;
            }
            this.getView().getFormShowParameter().getCustomParams()
                    .put("datasource", dataSource.getPkValue());
            //获取选择修复类型 ID列表
            Long repairIllust = Long.valueOf((String) this.getModel().getValue("repairillust"));
            Map<String, Object> param = new HashMap<>(8);
            param.put("projectId", 0L);
            param.put("dbLinkId", dbLink.getPkValue());
            param.put("taskId", dbLink.getPkValue());
            param.put("repairIds", Collections.singletonList(repairIllust));
            param.put("checkresult", this.getModel().getValue("checkresult"));
            param.put("checkdetail", this.getModel().getValue("checkdetail_tag"));
            param.put("checkItemLog", JSON.toJSONString(checkItemLog));
            //任务标识，确认任务执行类型
            Map<String, Object> data = new HashMap<>(8);
            // The "repairbar" tag routes polling to repairBarDeal and tells taskIdSetValue to
            // restore the check result on reopening.
            data.put("taskTypeObj", "repairbar");
            param.put("taskData", data);
            try {
                JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                        ResManager.loadKDString("检查项检查任务", "CheckTestDlgEditPlugin_12",
                                "imsc-dmw-platform", new Object[0])
                        , CheckItemRepairTask.class.getName(), CheckItemValidateTaskClick.class.getName(),
                        this.getView(), param);
                jobFormInfo.getJobInfo().setAppId("dmw");
                String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
                // Same running-state switch as doCheckService, with the JobFormInfo cached for
                // toBackgroundService.
                progressFinish(Boolean.TRUE, Boolean.FALSE);
                this.getView().setVisible(Boolean.TRUE, "progressbarap");
                ProgressBar bar = this.getView().getControl("progressbarap");
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 40);
                bar.start();
                this.getModel().setValue("taskid", taskId);
                this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
            } catch (Exception e) {
                log.error("开始修复任务失败", e);
                throw new DmwBizException(ResManager.loadKDString("开始修复任务失败", "CheckTestDlgEditPlugin_16",
                        "imsc-dmw-platform", new Object[0]), e);
            }
        }
    }

    /**
     * 将反馈的日志信息回显到来的页面中
     *
     * @param checkItemLog 日志信息
     */
    private void setCheckItemLogValue(CheckItemLog checkItemLog) {
        // Status goes to checkresult, the short sub-info to checkdetail and the full validation
        // info to checkdetail_tag.
        this.getModel().setValue("checkresult", checkItemLog.getStatus());
        this.getModel().setValue("checkdetail", checkItemLog.getSubValidateInfo());
        this.getModel().setValue("checkdetail_tag", checkItemLog.getValidateInfo());
    }

    /**
     * 清空 一些日志的数据
     */
    private void deleteCheckItemLogValue() {
        // Clears only the check result fields and the deal fields; repair fields, taskid and
        // checkdata_tag keep their values.
        this.getModel().setValue("checkresult", null);
        this.getModel().setValue("checkdetail", null);
        this.getModel().setValue("checkdetail_tag", null);
        this.getModel().setValue("dealmethod", null);
        this.getModel().setValue("dealillust", null);
    }

    /**
     * 获取修复类型 参数传递的 数据
     *
     * @return 列表数据
     */
    private List<Map> getPageParams() {
        // Parsed once and kept on this plugin instance for every caller. Each entry is a raw map
        // read by keys such as entryid, checkrepairtype, repairillust, repairpage, community,
        // isdefaultrepair and issupportrepair. A null parse result is replaced by an empty list,
        // so streams over it find nothing instead of failing.
        if (pageParams == null) {
            Object checkitemParam = this.getView().getFormShowParameter()
                    .getCustomParams().get("checkitem_param");
            pageParams = JSONObject.parseArray((String) checkitemParam, Map.class);
            if (pageParams == null) {
                pageParams = new ArrayList<>(1);
            }
        }
        return pageParams;
    }
}
