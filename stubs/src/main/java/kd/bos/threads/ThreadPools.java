// Stand-in for the host platform (kd.bos API): thread pools on java.util.concurrent executors. Work runs
// under a copy of the request context it was handed (or of the submitter's context), taken when it is
// submitted. The stand-in counts the work in flight so that the host's driver can wait for background work.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private static final Object IDLE = new Object();
    private static int inFlight;
    private static final List<Throwable> FAILURES = new ArrayList<>();

    private ThreadPools() {
    }

    /**
     * A pool that grows up to maxSize threads while work waits and lets idle threads end; work beyond
     * maxSize queues. (The core size is what the host keeps warm; the stand-in starts threads on demand.)
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        int size = Math.max(1, Math.max(coreSize, maxSize));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ExecutorThreadPool(executor);
    }

    /** runs the work once on its own background thread under a copy of the caller's request context */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = copyOf(RequestContext.peek());
        Runnable work = track(() -> {
            RequestContext.callWith(ctx, () -> {
                task.run();
                return null;
            });
            return null;
        }, name);
        Thread thread = threadFactory(name).newThread(work);
        thread.start();
    }

    /**
     * Waits until no work submitted through the stand-in's pools or scheduler is running or queued, at most
     * the given time; true when idle. (The host's part: the driver waits for background work with it.)
     */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (IDLE) {
            while (inFlight > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                IDLE.wait(left);
            }
            return true;
        }
    }

    /** the failures of background work (exceptions nobody waited for) since the last call, oldest first */
    public static List<Throwable> takeFailures() {
        synchronized (FAILURES) {
            List<Throwable> taken = new ArrayList<>(FAILURES);
            FAILURES.clear();
            return taken;
        }
    }

    /** records a failure of background work that no caller receives, and logs it */
    public static void reportFailure(String name, Throwable e) {
        LOG.error("background work " + name + " failed", e);
        synchronized (FAILURES) {
            FAILURES.add(e);
        }
    }

    /**
     * Wraps background work so that it counts as in flight from now until it ends; an exception is reported
     * as a failure (nobody waits for it). Used by the scheduler too.
     */
    public static Runnable track(Callable<?> work, String name) {
        begin();
        return () -> {
            try {
                work.call();
            } catch (Throwable e) {
                reportFailure(name, e);
            } finally {
                end();
            }
        };
    }

    static void begin() {
        synchronized (IDLE) {
            inFlight++;
        }
    }

    static void end() {
        synchronized (IDLE) {
            inFlight--;
            if (inFlight <= 0) {
                inFlight = 0;
                IDLE.notifyAll();
            }
        }
    }

    static RequestContext copyOf(RequestContext ctx) {
        return ctx == null ? null : ctx.copy();
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
