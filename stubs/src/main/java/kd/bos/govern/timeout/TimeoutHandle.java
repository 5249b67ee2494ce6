// Stand-in for the platform's request-deadline watcher: start(...) installs the deadline on the
// thread and, if the work is still running when it passes, logs a warning with the thread's stack
// (the work is not interrupted: broker clients do not survive interrupts); close() ends the watch
// and puts back the thread's previous deadline.
package kd.bos.govern.timeout;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimeoutHandle implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TimeoutHandle.class);

    // One thread; a cancelled watch leaves the queue at once rather than when its delay would end.
    private static final ScheduledThreadPoolExecutor watchdog = newWatchdog();

    private boolean started;
    private RequestTimeoutContext previous;
    private ScheduledFuture<?> watch;

    TimeoutHandle() {
    }

    public void start(RequestTimeoutContext ctx) {
        if (!started) {
            previous = RequestTimeoutContext.get();
            started = true;
        }
        RequestTimeoutContext.set(ctx);
        if (watch != null) {
            watch.cancel(false);
        }
        Thread worker = Thread.currentThread();
        String workerName = worker.getName();
        watch = watchdog.schedule(() -> {
            // Built only when the timeout fires; its stack is the worker's, not this task's.
            Exception stack = new Exception("stack of " + workerName + " at timeout");
            stack.setStackTrace(worker.getStackTrace());
            log.warn("request " + ctx + " still running on thread " + worker.getName() + " after its timeout", stack);
        }, Math.max(0, ctx.getTimeoutMillis()), TimeUnit.MILLISECONDS);
    }

    private static ScheduledThreadPoolExecutor newWatchdog() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "request-timeout-watchdog");
            t.setDaemon(true);
            return t;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    @Override
    public void close() {
        if (watch != null) {
            watch.cancel(false);
            watch = null;
        }
        if (started) {
            RequestTimeoutContext.set(previous);
            started = false;
        }
    }
}
