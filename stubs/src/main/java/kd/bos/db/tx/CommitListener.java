// Stand-in for the host platform (kd.bos API): told when the transaction it was added to ends.
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    /** called after onCommitted / onRollbacked, on commit and on rollback alike */
    default void onEnded(boolean rollbacked) {
    }
}
