// Stand-in for the platform's log factory, written for this project's callers; not the platform itself.
package kd.bos.logging;

import standin.JulLog;

public class LogFactory {

    /** A log written through java.util.logging under the class name. */
    public static Log getLog(Class<?> type) {
        return new JulLog(type.getName());
    }
}
