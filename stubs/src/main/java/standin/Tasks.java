// Stand-in internal: progress, description, custom data and stop requests of background tasks by task id; not the platform itself.
package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Tasks {

    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();

    private Tasks() {
    }

    public static final class Task {
        public volatile int progress;
        public volatile String desc;
        public final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());
        public volatile boolean stop;
        public volatile String status = "SCHEDULED";
        public volatile String failureReason;
        public volatile long dispatchTime = System.currentTimeMillis();
    }

    public static Task of(String taskId) {
        return TASKS.computeIfAbsent(taskId, k -> new Task());
    }

    public static boolean exists(String taskId) {
        return TASKS.containsKey(taskId);
    }

    static void clear() {
        TASKS.clear();
    }
}
