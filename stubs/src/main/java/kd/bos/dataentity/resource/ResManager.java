// Stand-in for the platform's resource texts, written for this project's callers; not the platform itself.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The stand-in has one language: the text itself, String.format-ed only when arguments are given. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
