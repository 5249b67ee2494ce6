package kd.bos.mq.test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Holds every message in onMessage until the gate opens (at most 60 s), then acks it. Records the
 * bodies it was handed and the request deadline in force while it ran.
 */
public class GateConsumer implements MessageConsumer {

    /**
     * Count 0 means open, so messages pass straight through until a test installs a closed latch.
     * It is volatile so consumer threads see the new latch.
     */
    public static volatile CountDownLatch gate = new CountDownLatch(0);
    public static final BlockingQueue<Object> DONE = new LinkedBlockingQueue<>();
    public static volatile RequestTimeoutContext deadline;

    @Override
    public void onMessage(Object body, String messageId, boolean dup, MessageAcker acker) {
        deadline = RequestTimeoutContext.get();
        try {
            // The result is ignored: after 60 s the message is acked even though the gate stayed
            // shut.
            gate.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; the message is still acked.
            Thread.currentThread().interrupt();
        }
        acker.ack(messageId);
        // Added after the ack, so a body in DONE has already been acked.
        DONE.add(body);
    }
}
