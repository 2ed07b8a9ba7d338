// Stand-in for the platform's permission service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Files;

/**
 * The stand-in's users have full rights.
 */
public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    /**
     * Gives each user the role in each of his orgs (rows of perm_userrole; a row that is there already stays);
     * orgInfo tells whether the grant reaches the org's sub-orgs.
     */
    public static boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> userOrgs, Map<Long, Boolean> orgInfo, boolean append) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> user : userOrgs.entrySet()) {
            for (Long org : user.getValue()) {
                QFilter same = new QFilter("role", "=", roleId).and(new QFilter("user", "=", user.getKey())).and(new QFilter("org", "=", org));
                if (!QueryServiceHelper.exists("perm_userrole", same.toArray())) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                    row.set("role", roleId);
                    row.set("user", user.getKey());
                    row.set("org", org);
                    row.set("includesuborg", Boolean.TRUE.equals(orgInfo.get(org)));
                    rows.add(row);
                }
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }

    /** Grants the current user the right to download the file at the url. */
    public static void grantFileDownload(String url) {
        Files.grantDownload(url);
    }

    /** The data permission filter; null means no restriction. */
    public static QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        return null;
    }
}
