package kd.bos.mq.test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Bounded waits, free loopback ports and temporary trees, for the tests and the broker launchers. */
public class TestKit {

    /** A condition that may throw, as broker queries do. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits (bounded) until the condition holds; false on timeout. */
    public static boolean await(Condition condition, long seconds) throws Exception {
        // The deadline is fixed once, so slow checks shorten the later waits rather than extending
        // the total wait.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(200);
        }
        // A last check after the deadline means a timeout of zero or less still tests the
        // condition once.
        return condition.holds();
    }

    /** The first element the queue yields within the time that matches, or null; those before it are dropped. */
    public static <T> T poll(BlockingQueue<T> queue, Predicate<? super T> match, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            // Each poll waits only for the time left; elements that do not match are taken off the
            // queue and lost.
            T t = queue.poll(left, TimeUnit.MILLISECONDS);
            if (t != null && match.test(t)) {
                return t;
            }
        }
        return null;
    }

    /** A port free on 127.0.0.1 now. */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick; the socket closes on return, so the port is only known free
        // at that moment.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Removes a file, or a directory with everything below it. */
    public static void deleteTree(File f) {
        // Children go first, because File.delete removes only an empty directory; listFiles gives
        // null for a plain file.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
