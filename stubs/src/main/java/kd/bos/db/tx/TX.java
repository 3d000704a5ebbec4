// Stand-in for the host platform (kd.bos API): opens transaction scopes on the current thread's connection.
package kd.bos.db.tx;

import kd.host.orm.Transactions;

public final class TX {
    private TX() {
    }

    /** a new transaction on its own connection, independent of any open one */
    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(Transactions.begin(name), true);
    }

    /** joins the open transaction, else begins a new one */
    public static TXHandle required(String name) {
        Transactions.Frame current = Transactions.current();
        return current != null ? new TXHandle(current, false) : requiresNew(name);
    }

    /** runs the listener when the current transaction ends (at once when none is open) */
    public static void addCommitListener(CommitListener listener) {
        Transactions.addCommitListener(listener);
    }
}
