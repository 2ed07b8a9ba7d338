// Stand-in for the platform's request context (current user and org), written for this project's callers; not the platform itself.
package kd.bos.context;

import java.util.UUID;

import standin.Session;

/**
 * The current one is set with standin.Session.login(userId, orgId).
 */
public class RequestContext {

    private final long userId;
    private final long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return Session.current();
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
