// Stand-in for the platform's TXHandle: a transaction of its own over the data store; marked for
// rollback, it puts the store back as it was when the transaction began.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();

    public void markRollback() {
        Store.restore(snapshot);
    }

    @Override
    public void close() {
    }
}
