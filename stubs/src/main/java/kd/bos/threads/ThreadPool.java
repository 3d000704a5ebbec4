// Stand-in for the host platform (kd.bos API): a named pool of worker threads; each piece of work runs under
// the request context given with it.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task, RequestContext ctx);

    void execute(Runnable task, RequestContext ctx);
}
