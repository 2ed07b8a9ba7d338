// Stand-in for the platform's background task base, written for this project's callers; not the platform itself.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * The host creates the task class named in the job, sets taskId and calls execute (standin.Jobs).
 */
public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
