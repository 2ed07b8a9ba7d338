// Stand-in for the platform's request context (current user and org), written for this project's callers; not the platform itself.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import standin.Session;

/**
 * The current one is set with standin.Session.login(userId, orgId); each sign-in is a new web session.
 * The stand-in has one tenant and one account, both named "standin".
 */
public class RequestContext {

    private final long userId;
    private final long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");
    private final String globalSessionId = UUID.randomUUID().toString().replace("-", "");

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

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClient() {
        return "web";
    }

    public String getTenantId() {
        return "standin";
    }

    public String getAccountId() {
        return "standin";
    }

    public long getOrgId() {
        return orgId;
    }

    /** The address the client reaches the platform at, ending with a slash. */
    public String getClientFullContextPath() {
        return "http://localhost:8080/app/";
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getTraceId() {
        return traceId;
    }
}
