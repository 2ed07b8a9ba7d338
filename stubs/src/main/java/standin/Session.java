// Stand-in internal: the signed-in user whose request context the platform calls see; not the platform itself.
package standin;

import kd.bos.context.RequestContext;

/**
 * One current context for the whole stand-in (pool threads see it too). Until someone signs in, the user
 * and org ids are 0.
 */
public final class Session {

    private static volatile RequestContext current = new RequestContext(0L, 0L);

    private Session() {
    }

    public static RequestContext current() {
        return current;
    }

    /** Makes this user (a bos_user id) and org the current ones. */
    public static void login(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    static void logout() {
        current = new RequestContext(0L, 0L);
    }
}
