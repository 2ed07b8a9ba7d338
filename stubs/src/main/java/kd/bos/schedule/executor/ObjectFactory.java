// Stand-in for the platform's task executor objects, written for this project's callers; not the platform itself.
package kd.bos.schedule.executor;

public class ObjectFactory {

    private final TaskDao taskDao = new TaskDao();

    public TaskDao getTaskDao() {
        return taskDao;
    }
}
