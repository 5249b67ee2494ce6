// Stand-in for the platform's hooks around one unit of work on a (pooled) thread. Calls may nest;
// when the outermost end() runs, the thread gets back the request context, request deadline and
// name it had at the outermost start(), so nothing of one message leaks into the next.
package kd.bos.thread;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;

public class ThreadLifeCycleManager {

    private static final ThreadLocal<Saved> saved = new ThreadLocal<>();

    private static final class Saved {
        int depth;
        RequestContext requestContext;
        RequestTimeoutContext timeoutContext;
        String threadName;
    }

    public static void start() {
        Saved s = saved.get();
        if (s == null) {
            s = new Saved();
            s.requestContext = RequestContext.get();
            s.timeoutContext = RequestTimeoutContext.get();
            s.threadName = Thread.currentThread().getName();
            saved.set(s);
        }
        s.depth++;
    }

    public static void end() {
        Saved s = saved.get();
        if (s == null || --s.depth > 0) {
            return;
        }
        saved.remove();
        RequestContext.set(s.requestContext);
        RequestTimeoutContext.set(s.timeoutContext);
        Thread.currentThread().setName(s.threadName);
    }
}
