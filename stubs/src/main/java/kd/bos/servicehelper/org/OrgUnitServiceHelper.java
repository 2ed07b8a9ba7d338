// Stand-in for the platform's organisation service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The root organisation is the first one created (the smallest bos_org id); 0 when there is none. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            long id = org.getLong("id");
            root = root == 0L || id < root ? id : root;
        }
        return root;
    }
}
