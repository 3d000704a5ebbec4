// Stand-in for the host platform (kd.bos API): one opened transaction scope; closing the scope that began the
// transaction commits it (or rolls it back when marked) and runs its commit listeners.
package kd.bos.db.tx;

import kd.host.orm.Transactions;

public class TXHandle implements AutoCloseable {
    private final Transactions.Frame frame;
    private final boolean owner;
    private final String name;
    private boolean closed;

    TXHandle(Transactions.Frame frame, boolean owner, String name) {
        this.frame = frame;
        this.owner = owner;
        this.name = name;
    }

    public void markRollback() {
        frame.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Transactions.close(frame, owner);
    }
}
