package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.RecordingConsumer.Received;

/** J4 on RabbitMQ: delayed messages pass the TTL queues and arrive no earlier than asked. */
public class RabbitDelayTest {

    @BeforeClass
    public static void start() {
        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @AfterClass
    public static void stop() throws Exception {
        String tag = MQTestSupport.tag();
        RabbitAdmin.deleteQueues("demo.demo_queue." + tag, "test.q1." + tag);
    }

    private static void assertArrivesAfter(String body, int seconds, long t0) throws InterruptedException {
        Received r = RecordingConsumer.await(body, seconds + 60);
        assertNotNull("not received: " + body, r);
        assertTrue(body + " after " + (r.time - t0) + " ms", r.time - t0 >= seconds * 1000L);
        assertFalse(r.dup);
    }

    /**
     * One level (5 s). Two publishers in turn on this thread share its reused channel; the first one's
     * close() shuts that channel, and the second still delays.
     */
    @Test
    public void delayAfterOtherPublisherClosed() throws Exception {
        MessagePublisher first = MQFactory.get().createSimplePublisher("test", "q1");
        MessagePublisher second = MQFactory.get().createSimplePublisher("test", "q1");
        first.publish("plain");
        first.close();
        long t0 = System.currentTimeMillis();
        try {
            second.publishDelay("late5", 5);
        } finally {
            second.close();
        }
        assertArrivesAfter("late5", 5, t0);
    }

    /** Longer than a level (12 s = 10 s level, then the consumer re-delays what is left). */
    @Test
    public void delayAcrossLevels() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        try {
            p.publishDelay("late12", 12);
        } finally {
            p.close();
        }
        assertArrivesAfter("late12", 12, t0);
    }
}
