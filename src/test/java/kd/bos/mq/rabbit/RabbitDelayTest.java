package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.delay.RabbitMQDelayManager;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RabbitVhost;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.mq.test.RecordingConsumer.Received;

/** J4 on RabbitMQ: delayed messages pass the TTL queues and arrive no earlier than asked. */
public class RabbitDelayTest {

    /** A virtual host with no delay exchanges or TTL queues yet, for RabbitMQDelayManager on channels of the test's own. */
    @ClassRule
    public static final RabbitVhost VHOST = new RabbitVhost("delay");

    @BeforeClass
    public static void start() {
        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @AfterClass
    public static void stop() throws Exception {
        String tag = MQTestSupport.tag();
        // The tag makes these queue names this run's own; deleting them leaves no consumers or
        // messages for a later run.
        RabbitAdmin.deleteQueues("demo.demo_queue." + tag, "test.q1." + tag);
    }

    private static void assertArrivesAfter(String body, int seconds, long t0) throws InterruptedException {
        // Waits the delay plus 60 s for delivery.
        Received r = RecordingConsumer.await(body, seconds + 60);
        assertNotNull("not received: " + body, r);
        // Measured from t0, taken before the delayed publish. For a 12 s delay, arrival must be at
        // least 12000 ms later; 1000L keeps the product a long.
        assertTrue(body + " after " + (r.time - t0) + " ms", r.time - t0 >= seconds * 1000L);
        // The first delivery must not be marked as a redelivery.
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
        // Taken after the first publisher closed, so only the delay itself is timed.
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

    /** Eight threads send the first delay of a level and queue at once: all eight arrive. */
    @Test
    public void concurrentFirstDelaysAllArrive() throws Exception {
        try (Connection con = RabbitAdmin.connect(VHOST.getName(), "test-delay-race")) {
            Channel ch = con.createChannel();
            ch.queueDeclare("race", false, false, false, null);
            // The barrier releases all eight publishes together, so they race on the first use of
            // the S1 level.
            CyclicBarrier barrier = new CyclicBarrier(8);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                // Each thread publishes on a channel of its own; only the connection is shared.
                Channel own = con.createChannel();
                threads.add(new Thread(() -> {
                    try {
                        barrier.await();
                        RabbitMQDelayManager.publishDelayMessage(new byte[]{1}, own, "race", MetaTime.S1);
                    } catch (Exception e) {
                        // The exception ends only this thread; the message count below then stays
                        // under 8 and the case fails.
                        throw new IllegalStateException(e);
                    }
                }));
            }
            threads.forEach(Thread::start);
            for (Thread t : threads) {
                t.join();
            }
            // All eight must land in race once the S1 delay has passed.
            assertTrue(TestKit.await(() -> ch.queueDeclarePassive("race").getMessageCount() == 8, 15));
        }
    }

    /** The first delay to a queue not declared yet fails; once the queue exists, a delay to it arrives. */
    @Test
    public void delayAfterFailedFirstDeclare() throws Exception {
        try (Connection con = RabbitAdmin.connect(VHOST.getName(), "test-delay-missing")) {
            try {
                RabbitMQDelayManager.publishDelayMessage(new byte[]{1}, con.createChannel(), "late", MetaTime.S5);
                fail("bound a queue that does not exist");
            } catch (IOException expected) {
            }
            // A failed bind closes its channel on RabbitMQ, so the retry needs a new channel.
            Channel ch = con.createChannel();
            ch.queueDeclare("late", false, false, false, null);
            RabbitMQDelayManager.publishDelayMessage(new byte[]{1}, ch, "late", MetaTime.S5);
            assertTrue(TestKit.await(() -> ch.queueDeclarePassive("late").getMessageCount() == 1, 15));
        }
    }
}
