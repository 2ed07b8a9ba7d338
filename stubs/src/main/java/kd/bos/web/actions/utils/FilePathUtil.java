// Stand-in for the platform's file path utility, written for this project's callers; not the platform itself.
package kd.bos.web.actions.utils;

public class FilePathUtil {

    /** The path with slashes only. */
    public static String dealPath(String path, String type) {
        return path.replace('\\', '/');
    }
}
