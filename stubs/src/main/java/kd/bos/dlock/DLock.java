// Stand-in for the host platform (kd.bos API): a lock by key. The stand-in is one process, so the lock is an
// in-process reentrant lock shared by every DLock made for the same key.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    /** a reentrant lock on the key: the thread holding it may take it again */
    public static DLock createReentrant(String key) {
        if (key == null) {
            throw new IllegalArgumentException("lock key is null");
        }
        return new DLock(key);
    }

    /** the host's quicker lock protocol; in one process there is nothing to change */
    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
