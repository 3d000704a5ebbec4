// Stand-in for the host platform: the transactions of each thread, a stack of frames each with its own JDBC
// connection (requiresNew opens a frame; required joins the top one). Outside a transaction the thread works on
// an auto-commit connection.
package kd.host.orm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.host.Host;

public final class Transactions {
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private Transactions() {
    }

    public static final class Frame {
        private final String name;
        private final Connection connection;
        private final List<CommitListener> listeners = new ArrayList<>();
        private boolean rollbackOnly;
        private boolean ended;

        Frame(String name, Connection connection) {
            this.name = name;
            this.connection = connection;
        }

        public String getName() {
            return name;
        }

        public Connection getConnection() {
            return connection;
        }

        public void markRollback() {
            rollbackOnly = true;
        }
    }

    public static Frame current() {
        return FRAMES.get().peek();
    }

    public static Frame begin(String name) {
        Connection connection = Host.openConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Frame frame = new Frame(name, connection);
        FRAMES.get().push(frame);
        return frame;
    }

    /** ends a scope: the scope that began the frame commits or rolls back, then runs the listeners */
    public static void close(Frame frame, boolean owner) {
        if (!owner || frame.ended) {
            return;
        }
        frame.ended = true;
        Deque<Frame> frames = FRAMES.get();
        frames.remove(frame);
        boolean rolledBack = frame.rollbackOnly;
        try {
            if (rolledBack) {
                frame.connection.rollback();
            } else {
                frame.connection.commit();
            }
        } catch (SQLException e) {
            rolledBack = true;
            try {
                frame.connection.rollback();
            } catch (SQLException ignored) {
                // the commit's error is the one reported
            }
            throw new IllegalStateException("transaction " + frame.name + " failed to commit: " + e.getMessage(), e);
        } finally {
            try {
                frame.connection.close();
            } catch (SQLException ignored) {
                // closing a finished connection of the in-memory database
            }
            runListeners(frame.listeners, rolledBack);
        }
    }

    public static void addCommitListener(CommitListener listener) {
        Frame frame = current();
        if (frame == null) {
            runListeners(List.of(listener), false);
        } else {
            frame.listeners.add(listener);
        }
    }

    private static void runListeners(List<CommitListener> listeners, boolean rolledBack) {
        for (CommitListener listener : listeners) {
            if (rolledBack) {
                listener.onRollbacked();
            } else {
                listener.onCommitted();
            }
            listener.onEnded(rolledBack);
        }
    }

    /** forgets the frames of this thread (after a reset of the database) */
    public static void clearThread() {
        FRAMES.get().clear();
    }
}
