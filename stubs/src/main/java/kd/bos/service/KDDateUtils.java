// Stand-in for the platform's date utilities, written for this project's callers; not the platform itself.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }
}
