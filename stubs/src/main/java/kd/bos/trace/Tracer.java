// Stand-in for the platform's tracer, written for this project's callers; not the platform itself.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type + "." + name);
    }
}
