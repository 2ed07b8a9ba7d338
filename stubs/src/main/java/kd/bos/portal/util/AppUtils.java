// Stand-in for the platform's app utilities, written for this project's callers; not the platform itself.
package kd.bos.portal.util;

import java.io.File;

public class AppUtils {

    /** Deletes a local file. */
    public static void deleteKd(File file) {
        file.delete();
    }
}
