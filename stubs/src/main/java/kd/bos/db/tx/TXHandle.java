// Stand-in for the platform's TXHandle: a transaction of its own. The data store has no separate
// transactions, so closing it has nothing to commit.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
