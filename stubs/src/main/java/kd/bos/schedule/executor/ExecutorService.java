// Stand-in for the platform's background task executor, written for this project's callers; not the platform itself.
package kd.bos.schedule.executor;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
