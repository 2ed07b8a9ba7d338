// Stand-in for the platform's named thread pool, written for this project's callers; not the platform itself.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Tasks run on the pool's daemon threads; they see the current request context (standin.Session is one
 * context for the whole stand-in).
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
