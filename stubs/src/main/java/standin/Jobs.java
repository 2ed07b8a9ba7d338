// Stand-in internal: the job queue behind ScheduleServiceHelper and the host's step that runs queued jobs; not the platform itself.
package standin;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * A dispatched job waits in the queue until the host runs it, after the user action that dispatched it has
 * returned: {@link #runQueued()}. A job that a running job dispatches runs at once, as a free scheduler would start it
 * while the other waits for it. The task gets the job's params map itself, so values keep their types.
 */
public final class Jobs {

    private static final Deque<Object[]> QUEUE = new ArrayDeque<>();
    private static volatile boolean busy;
    private static int running;

    private Jobs() {
    }

    /** Queues the job and returns the id of its new task (status SCHEDULED). */
    public static synchronized String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        Tasks.of(taskId);
        if (running > 0) {
            run(taskId, job);
        } else {
            QUEUE.add(new Object[] {taskId, job});
        }
        return taskId;
    }

    /** While the scheduler is busy (a run's setting), queued jobs wait; they run at the first step after it is free again. */
    public static void busy(boolean value) {
        busy = value;
    }

    /** The host's step after a user action: runs every queued job in order, and the jobs they dispatch. */
    public static void runQueued() {
        if (busy) {
            return;
        }
        Object[] next;
        while ((next = poll()) != null) {
            run((String) next[0], (JobInfo) next[1]);
        }
    }

    private static synchronized Object[] poll() {
        return QUEUE.poll();
    }

    /**
     * A task that throws ends FAILED with the exception's message as the failure reason; a task that ends, completed or
     * failed, has progress 100.
     * A job asked to stop before it started never runs.
     */
    private static void run(String taskId, JobInfo job) {
        Tasks.Task task = Tasks.of(taskId);
        if (task.stop) {
            task.status = "TERMINATED";
            return;
        }
        task.status = "RUNNING";
        running++;
        try {
            AbstractTask instance = TypesContainer.createInstance(job.getTaskClassname());
            Field id = AbstractTask.class.getDeclaredField("taskId");
            id.setAccessible(true);
            id.set(instance, taskId);
            instance.execute(RequestContext.get(), job.getParams());
            task.status = "COMPLETED";
            task.progress = 100;
        } catch (Exception e) {
            task.failureReason = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            task.status = "FAILED";
            task.progress = 100;
            new JulLog(Jobs.class.getName()).error("Background task " + taskId + " failed", e);
        } finally {
            running--;
        }
    }

    static synchronized void clear() {
        QUEUE.clear();
        busy = false;
    }
}
