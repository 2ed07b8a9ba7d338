// Stand-in for the platform's transaction handle, written for this project's callers; not the platform itself.
package kd.bos.db.tx;

import standin.Db;

public class TXHandle implements AutoCloseable {

    private final Db.Tx tx;

    TXHandle(String mode) {
        this.tx = Db.begin(mode);
    }

    public void markRollback() {
        Db.markRollback(tx);
    }

    @Override
    public void close() {
        Db.end(tx);
    }
}
