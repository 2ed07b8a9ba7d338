// Stand-in for the platform's log, written for this project's callers; not the platform itself.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void info(String msg, Throwable e);

    void warn(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Object... args);

    void error(String msg, Throwable e);
}
