// Stand-in internal: the platform log written through java.util.logging; not the platform itself.
package standin;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.logging.Log;

/**
 * "{}" marks in a message take the arguments in order; a trailing Throwable argument is logged with it.
 */
public final class JulLog implements Log {

    private final Logger logger;

    public JulLog(String name) {
        this.logger = Logger.getLogger(name);
    }

    @Override
    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    @Override
    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    @Override
    public void info(String msg, Throwable e) {
        logger.log(Level.INFO, msg, e);
    }

    @Override
    public void warn(String msg) {
        logger.log(Level.WARNING, msg);
    }

    @Override
    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }

    @Override
    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    @Override
    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    @Override
    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        int used = 0;
        for (int at = msg.indexOf("{}"); at >= 0 && used < args.length; at = msg.indexOf("{}", from)) {
            out.append(msg, from, at).append(args[used++]);
            from = at + 2;
        }
        out.append(msg.substring(from));
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.log(level, out.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
