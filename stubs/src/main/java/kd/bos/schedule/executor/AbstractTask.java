// Stand-in for the platform's background task base, written for this project's callers; not the platform itself.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import standin.Tasks;

/**
 * The host creates the task class named in the job, sets taskId and calls execute (standin.Jobs).
 */
public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return new MessageHandler();
    }

    public void feedbackProgress(int progress) {
        Tasks.of(taskId).progress = progress;
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        new TaskDao().updateCustomData(taskId, customData);
    }

    public boolean isStop() {
        return TaskHelper.isStop(taskId);
    }

    /** A task asked to stop ends here. */
    public void checkIsStop() {
        if (isStop()) {
            throw new KDException(new ErrorCode("task.stopped", "The task was stopped"));
        }
    }
}
