// Stand-in for the host platform (kd.bos API): a ThreadPool over a java.util.concurrent executor.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

import kd.bos.context.RequestContext;

final class ExecutorThreadPool implements ThreadPool {

    private final ExecutorService executor;

    ExecutorThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** the task's result or exception reaches the returned future */
    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        RequestContext copy = ThreadPools.copyOf(ctx);
        ThreadPools.begin();
        FutureTask<T> future = new FutureTask<T>(() -> RequestContext.callWith(copy, task)) {
            @Override
            protected void done() {
                // completed, failed or cancelled (even before it started): no longer in flight
                ThreadPools.end();
            }
        };
        try {
            executor.execute(future);
        } catch (RejectedExecutionException e) {
            ThreadPools.end();
            throw e;
        }
        return future;
    }

    /** nobody waits for the work, so its exception is reported as a background failure */
    @Override
    public void execute(Runnable task, RequestContext ctx) {
        RequestContext copy = ThreadPools.copyOf(ctx);
        Runnable work = ThreadPools.track(() -> RequestContext.callWith(copy, () -> {
            task.run();
            return null;
        }), "pool work");
        try {
            executor.execute(work);
        } catch (RejectedExecutionException e) {
            ThreadPools.end();
            throw e;
        }
    }
}
