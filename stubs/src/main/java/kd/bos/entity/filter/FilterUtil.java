// Stand-in for the platform's data-permission filters, written for this project's callers; not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Permission checks pass for the stand-in's user, so no data-permission filter applies.
 */
public class FilterUtil {

    public static List<QFilter> buildDataPermissionFilter(String formId, boolean showUsed, boolean showApproved) {
        return new ArrayList<>();
    }
}
