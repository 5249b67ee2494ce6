// Stand-in for the platform's thread-pool factory: real java.util.concurrent pools with named
// daemon threads; a task that throws is logged and does not kill the pool.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log log = LogFactory.getLog(ThreadPools.class);

    // Unbounded: a new thread whenever all are busy; idle threads end after 60 s.
    public static ThreadPool newCachedThreadPool(String name) {
        return wrap(name, new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), factory(name)));
    }

    // Runs up to max tasks at once and queues the rest, so execute never blocks nor rejects.
    // Every thread ends after 60 s idle; core is not kept warm here.
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        int threads = Math.max(1, Math.max(core, max));
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory(name));
        pool.allowCoreThreadTimeOut(true);
        return wrap(name, pool);
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return wrap(name, new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), factory(name)));
    }

    // Runs the task once, asynchronously, on a new daemon thread named after the task.
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(guard(name, task), name);
        t.setDaemon(true);
        t.start();
    }

    private static ThreadPool wrap(String name, ExecutorService executor) {
        return task -> executor.execute(guard(name, task));
    }

    private static Runnable guard(String name, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                log.error("task in thread pool " + name + " failed", t);
            }
        };
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
