// Stand-in for the platform's trace span, written for this project's callers; not the platform itself.
package kd.bos.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closing the span logs its name and duration (java.util.logging, level FINE).
 */
public class TraceSpan implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(TraceSpan.class.getName());

    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        LOG.log(Level.FINE, "{0}: {1} ms", new Object[] {name, System.currentTimeMillis() - start});
    }
}
