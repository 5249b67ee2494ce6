// Stand-in for the platform's out-of-memory watcher: the module hands it every error it logs; when
// the error is or was caused by an OutOfMemoryError, the heap state is logged.
package kd.bos.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OutOfMemoryObserver {

    private static final Log log = LogFactory.getLog(OutOfMemoryObserver.class);

    public static void onThrowable(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof OutOfMemoryError) {
                Runtime rt = Runtime.getRuntime();
                log.error("OutOfMemoryError observed in thread " + Thread.currentThread().getName() + ": heap used "
                        + ((rt.totalMemory() - rt.freeMemory()) >> 20) + " MB of max " + (rt.maxMemory() >> 20) + " MB", c);
                return;
            }
        }
    }
}
