package kd.bos.mq.test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A static broadcast target: records the value of every call to hit. */
public class BroadcastProbe {

    public static final BlockingQueue<String> HITS = new LinkedBlockingQueue<>();

    public static void hit(String value) {
        HITS.add(value);
    }

    /** True once hit(value) has run, within the given seconds. */
    public static boolean await(String value, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            String v = HITS.poll(left, TimeUnit.MILLISECONDS);
            if (value.equals(v)) {
                return true;
            }
        }
        return false;
    }
}
