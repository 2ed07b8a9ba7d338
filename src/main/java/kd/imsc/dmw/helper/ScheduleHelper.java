/*
 * Wraps the platform scheduler for realtime background jobs started from a form. getJobInfo fills
 * a JobInfo with the current user, organisation and language, the task class and caller
 * parameters. buildJobFormInfo wraps that in a JobFormInfo that may run in the background, taking
 * the route app id, custom parameters and close callback from the calling view when one is given.
 * toBackground registers a task with the client proxy and starts a status monitor.
 * getTaskCustomData turns a task's JSON data back into a map, and getDynamicSleepSecond lengthens
 * a polling interval step by step.
 */
package kd.imsc.dmw.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 查询任务调度助手类
 * 对任务调度进行封装,提高使用便利性
 */
public class ScheduleHelper {
    /**
     * Always throws, so the class is used only through its static methods.
     */
    public ScheduleHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * view may be null; then no route app id, parent page, custom parameters or close callback are
     * copied, and only the job info, click class and background flag are set.
     */
    public static JobFormInfo buildJobFormInfo(String jobName, String taskClassName, String clickClassName, IFormView view,
                                               Map<String, Object> params) {
        String routeAppId = "";
        if (view != null) {//获取当前路由的应用id
            routeAppId = view.getFormShowParameter().getServiceAppId();
        }
        //任务信息,设置路由的应用id
        JobInfo jobInfo = getJobInfo(jobName, taskClassName, routeAppId, params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        //自定义后台任务点击事件类名
        jobFormInfo.setClickClassName(clickClassName);
        jobFormInfo.setCanBackground(true);

        if (null != view) {
            jobFormInfo.setParentPageId(view.getPageId());

            // 传递表单自定义参数
            FormShowParameter showParams = view.getFormShowParameter();
            jobFormInfo.setParentPageId(showParams.getParentPageId());
            // Custom parameters of the calling form are copied into the job form's parameters,
            // replacing entries with the same key.
            jobFormInfo.getParams().putAll(showParams.getCustomParams());
        }

        //设置关闭回调
        if (null != view && view.getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        }
        return jobFormInfo;
    }

    /**
     * 注意扩展字段信息，包括应用编码等
     *
     * @param jobName        任务实体名
     * @param taskClassName  任务全类路径
     * @param serviceAppId   应用id,为空时不设置
     * @param params         任务扩展字段信息
     */
    public static JobInfo getJobInfo(String jobName, String taskClassName, String serviceAppId, Map<String, Object> params){

        // The job runs as the user and organisation of the current request context, read when this
        // method is called.
        JobInfo jobInfo = new JobInfo();

        //本地语言
        jobInfo.setRunByLang(Lang.get());
        //任务名
        jobInfo.setName(jobName);
        //任务类型
        jobInfo.setJobType(JobType.REALTIME);
        //运行用户id
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        //运行用户所在组织id
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        //运行时语言
        jobInfo.setRunByLang(Lang.get());
        //任务类全路径
        jobInfo.setTaskClassname(taskClassName);

        //扩展字段,传递自定义参数信息
        jobInfo.setParams(params);

        //设置路由应用id
        if (StringUtils.isNotEmpty(serviceAppId)) {
            // An empty or null serviceAppId leaves the job's app id unset, as happens when
            // buildJobFormInfo gets no view.
            jobInfo.setAppId(serviceAppId);
        }
        return jobInfo;
    }

    /**
     * 转为后台执行
     *
     * @param taskId      任务id
     * @param view        视图
     * @param jobFormInfo 调度任务参数
     */
    private void toBackground(String taskId, IFormView view, JobFormInfo jobFormInfo) {
        // A blank task id ends the call with no effect.
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // Only a task the client proxy does not already know is registered and monitored, so
        // repeated calls for the same id add no second subscriber.
        boolean existTask = TaskClientProxy.isExistTask(taskId);
        if (!existTask) {
            //通过taskId获取任务的相关信息
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (jobFormInfo != null) {
                // 登记任务,供后台任务界面使用
                TaskClientProxy.addTask(view, Objects.requireNonNull(jobFormInfo), taskInfo);
                //监听任务状态更新
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                // The subscriber runs once on a pool task named after the task id, carrying the
                // current request context.
                ThreadPools.executeOnce(taskId + "-background-monitor", subscriber);
            }
        }
    }

    //获取任务扩展信息: 反序列化参数-字符串转化为HashMap
    public static Map<String, Object> getTaskCustomData(TaskInfo taskInfo) {
        if (taskInfo == null) {
            // A missing task or blank data gives a new empty map, never null, so callers can read
            // keys directly.
            return new HashMap<>(16);
        }
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>(16);
        }
        // Non-blank data must be a JSON object; the value types are whatever the parser produces
        // and are not checked.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = SerializationUtils.fromJsonString(strData, Map.class);
        return map;
    }

    /**
     * 动态提升sleep时间, 开始时间已达到最大值时返回最大值
     * 返回值单位为秒
     *
     * @param beginSecond 开始时间
     * @param maxSecond   最大值
     */
    public static int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        }
        // Grows by 30% with integer division: 10 with a max of 60 gives 13, and 50 gives 65,
        // capped to 60. Values 1 to 3 stay unchanged, because, for example, 3*13/10 is 3.
        return Math.min(beginSecond * 13 / 10, maxSecond);
    }
}
