// Stand-in for the host platform (kd.bos API): one opened transaction scope; closing the scope that began the
// transaction commits it (or rolls it back when marked) and runs its commit listeners.
package kd.bos.db.tx;

import kd.host.orm.Transactions;

public class TXHandle implements AutoCloseable {
    private final Transactions.Frame frame;
    private final boolean owner;

    TXHandle(Transactions.Frame frame, boolean owner) {
        this.frame = frame;
        this.owner = owner;
    }

    public void markRollback() {
        frame.markRollback();
    }

    @Override
    public void close() {
        // a second close finds the frame ended already
        Transactions.close(frame, owner);
    }
}
