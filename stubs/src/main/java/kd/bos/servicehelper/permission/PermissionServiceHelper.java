// Stand-in for the platform's permission service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The stand-in's users have full rights.
 */
public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    /** The data permission filter; null means no restriction. */
    public static QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        return null;
    }
}
