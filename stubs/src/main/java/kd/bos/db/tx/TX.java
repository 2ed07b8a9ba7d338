// Stand-in for the platform's transaction scopes, written for this project's callers; not the platform itself.
package kd.bos.db.tx;

/**
 * required joins the thread's transaction or starts one; requiresNew always starts one; notSupported runs
 * what follows outside any transaction. The scope commits on close unless marked for rollback.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }
}
