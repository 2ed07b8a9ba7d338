// Stand-in for the platform's watcher that pushes a background task's state to the client, written for this project's callers; not the platform itself.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

/**
 * The stand-in's client reads task state by querying the task (ScheduleServiceHelper.queryTask), so this
 * watcher has nothing to push.
 */
public class BackgroundTaskSubscriber implements Runnable {

    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
    }
}
