// Stand-in for the platform's server time service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
