/*
 * Imports a data-collect file inside a background task. It opens the target bill's list page on
 * the server, dispatches the platform import job from that page and waits for the job while
 * mirroring its progress onto this task. The opened page is closed in finally. Then the collect
 * status is updated with any error text, and the import job's custom data is copied onto this
 * task. execute assigns view and importTaskId, and dispatchTask, buildJobFormInfo and the tail of
 * execute read them, so those helpers only work in that order.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.plugin.formplugin.datacollect.impt.ImportUtil;
import kd.imsc.dmw.utils.CommonUtils;

public class DataCollectImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DataCollectImportTask.class);

    private static final String BILL_FORM_ID = "BillFormId";
    private static final String LOG_ID = "logId";

    /**
     * Plugin-less view of the list page opened in execute. It is null until that page opens, and
     * both dispatchTask and buildJobFormInfo dereference it.
     */
    private IFormView view;

    /**
     * Id of the dispatched import job. It stays null if dispatch never happened, and then the
     * result copy at the end is skipped.
     */
    private String importTaskId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String formId = (String) map.get(BILL_FORM_ID);
        // logId stays 0 when the key is absent. toString followed by parseLong accepts a Long or a
        // numeric string. A non-numeric value throws NumberFormatException before the try block.
        long logId = 0L;
        if (map.containsKey(LOG_ID)) {
            logId = Long.parseLong(map.get(LOG_ID).toString());
        }
        StringBuilder errorInfo = new StringBuilder();
        // pageId is still null if building the parameters or opening the page fails, and
        // closeFormView in finally then runs with a null page id.
        String pageId = null;
        try {
            FormShowParameter formShowParameter4Import = createFormShowParameter4Import(map);
            pageId = openFormView(formId, formShowParameter4Import);
            // 获取不带插件的视图
            view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            dispatchTask();
            // For each update passed to ifUpdate, this task's progress is set 5 below the import
            // job's, with the same description and custom data. For example, an import at 60 shows
            // 55 here.
            TaskHandler taskHandler = new TaskHandler(importTaskId, new TaskIf() {
                @Override
                public void ifUpdate(TaskInfo taskInfo) {
                    Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
                    ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, taskInfo.getProgress() - 5, taskInfo.getDesc(),
                            taskCustomData);
                }
            });
            taskHandler.wait2End();
        } catch (Exception e) {
            logger.error("数据提报文件导入异常", e);
            // The message carries the trace id and the exception text. A non-empty errorInfo is
            // what marks the collect status as failed below.
            errorInfo.append(String.format(ResManager.loadKDString("导入发生异常，traceId：%1$s，具体错误：%2$s", "DataCollectImportTask_3", "imsc-dmw-platform", new Object[0]),
                    RequestContext.get().getTraceId(), e.getMessage()));
        } finally {
            try {
                closeFormView(formId, pageId);
            } catch (Exception ex) {
                // A failure to close is only logged, so the status update and the result copy
                // still run.
                logger.error("数据提报文件导入关闭页面失败", ex);
            }
        }
        // The task parameters are the list's custom params, so entryid is read from them when the
        // view was not opened.
        long entryId = view != null ? CommonUtils.getLongCustomParamValue(view, "entryid") : CommonUtils.toLong(map.get("entryid"));
        // Runs after both success and failure. On success errorInfo is empty.
        ProjectAllBaseUtil.updateDataCollectStatusByStandard(entryId, logId, errorInfo);

        // 导入结果保存
        if (importTaskId != null) {
            // Copies the import job's custom data, which holds its result, onto this task so
            // callers can read it from this task id.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(importTaskId);
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, ScheduleHelper.getTaskCustomData(taskInfo));
        }
    }

    /**
     * Builds list page parameters: the list form id comes from the bill's list form config, and
     * the page opens as a main new-tab page. All task params become custom params, so listName,
     * Url, entryid and logId reach the view. The bill's import plugin is set as well.
     */
    private FormShowParameter createFormShowParameter4Import(Map<String, Object> map) {
        String formId = (String) map.get(BILL_FORM_ID);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 列表表单标识
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formId);
        String pageTypeList = listFormConfig.getListFormId();

        listShowParameter.setFormId(pageTypeList);
        listShowParameter.setBillFormId(formId);
        listShowParameter.setCustomParams(map);

        // 设置导入插件
        Map<String, Object> importOpMap = ImportUtil.getImportOpInfo(formId);
        listShowParameter.setCustomParam("ImportPlugin", ImportUtil.getImportPlugin(importOpMap));
        return listShowParameter;
    }

    /**
     * Creates the form config and then calls loadData on the page through FormService
     * batchInvokeAction. This puts the page into the session so getViewNoPlugin can fetch it. The
     * returned id is the parameter's page id.
     */
    private String openFormView(String formId, FormShowParameter parameter) {
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{ parameter.getPageId(),
                        "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
        return parameter.getPageId();
    }

    /**
     * Closes the page by sending the same click action that the close item of the toolbar would
     * send.
     */
    private void closeFormView(String formId, String pageId) {
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{ pageId,
                        "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]"});
    }

    /**
     * Takes logId from the opened view's custom params, not from the task map, and keeps the id
     * returned by the dispatch.
     */
    private void dispatchTask() {
        Object logId = view.getFormShowParameter().getCustomParam(LOG_ID);
        JobFormInfo jobFormInfo = buildJobFormInfo(logId);
        importTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

    /**
     * Builds a realtime job that runs the platform ImportService as the current user, language and
     * org. The returned JobFormInfo is given the page ids, the custom params, a close callback and
     * a click class.
     */
    private JobFormInfo buildJobFormInfo(Object logId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(String.format(ResManager.loadKDString("导入 - %s", "DataCollectImportTask_2", "imsc-dmw-platform", new Object[0]), (Object) view.getFormShowParameter().getCustomParam("listName")));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());

        String routeAppId = view.getFormShowParameter().getServiceAppId();
        // Route choice: for app id "abc", "abc.import" is used when ServiceLookup resolves it to
        // itself. Otherwise "imp-exp" is used if it is deployed, and otherwise "abc" is kept. A
        // blank app id is passed through unchanged.
        if (StringUtils.isNotBlank(routeAppId)) {
            String subRouteAppId = routeAppId + ".import";
            if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
                routeAppId = subRouteAppId;
            } else if (ServiceLookup.hasDeployedAppId("imp-exp")) {
                routeAppId = "imp-exp";
            }
        }
        logger.info("buildJobFormInfo ---- routeAppId : " + routeAppId);
        jobInfo.setAppId(routeAppId);
        jobInfo.setTaskClassname("kd.bos.form.plugin.impt.ImportService");

        Map<String, Object> params = new HashMap<>(8);
        RequestContext requestContext = RequestContext.get();
        params.put("requestcontext", requestContext);
        // The page id and the file Url values tell the import job which opened page and which
        // uploaded files to work on.
        params.put("pageId", view.getPageId());
        params.put(LOG_ID, logId);
        params.put("BillFormId", view.getFormShowParameter().getCustomParam("BillFormId"));
        params.put("Url", view.getFormShowParameter().getCustomParam("Url"));
        params.put("imgZipUrl", view.getFormShowParameter().getCustomParam("imgZipUrl"));
        params.put("attZipUrl", view.getFormShowParameter().getCustomParam("attZipUrl"));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(view.getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.getParams().putAll(view.getFormShowParameter().getCustomParams());
        // Put again after putAll, so the logId read from the view wins over any logId entry in the
        // custom params.
        jobFormInfo.getParams().put(LOG_ID, logId);
        if (view.getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        } else {
            // Used only when the view has no close callback of its own.
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        jobFormInfo.setClickClassName("kd.bos.form.impt.background.ImportTaskClick");
        return jobFormInfo;
    }
}
