package kd.bos.mq.test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A static broadcast target: records the value of every call to hit. */
public class BroadcastProbe {

    /**
     * Static and unbounded: every call, from any thread and in any test, lands in this one queue.
     */
    public static final BlockingQueue<String> HITS = new LinkedBlockingQueue<>();

    public static void hit(String value) {
        HITS.add(value);
    }

    /** True once hit(value) has run, within the given seconds. */
    public static boolean await(String value, long seconds) throws InterruptedException {
        // Matches by equality against whatever the shared queue holds, including hits from earlier
        // calls.
        return TestKit.poll(HITS, value::equals, seconds) != null;
    }
}
