package kd.bos.mq.rocket;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.demo.DemoConsumer;
import kd.bos.mq.init.MQService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.RocketServer;

/** The module on type=rocketmq against a name server and broker started in this JVM. */
public class RocketMQTest {

    private static final BlockingQueue<String> DEMO_LOG = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> HITS = new LinkedBlockingQueue<>();

    private static RocketServer server;
    private static MQService service;

    @BeforeClass
    public static void start() throws Exception {
        server = RocketServer.start();
        Logger.getLogger(DemoConsumer.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                DEMO_LOG.add(String.valueOf(event.getMessage()));
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        service = MQTestSupport.start(server.mqServer("v1"));
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Broadcast target. */
    public static void hit(String s) {
        HITS.add(s);
    }

    @Test
    public void startChecksConnectionThroughDemoQueue() throws Exception {
        assertTrue(service.isStarted());
        // the check message published before the demo consumer existed reaches it
        assertEquals("check connected", awaitLine(DEMO_LOG, "check connected", 30));
    }

    @Test
    public void publishedObjectsReachTheConsumer() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("k", 1);
        List<Object> sent = Arrays.asList("r1", 42L, map, new ArrayList<>(Collections.singletonList("x")));
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        for (Object o : sent) {
            p.publish(o);
        }
        p.close();
        // four broker queues: the order of arrival is not the order of sending
        List<Object> left = new ArrayList<>(sent);
        long end = System.currentTimeMillis() + 30000;
        while (!left.isEmpty() && System.currentTimeMillis() < end) {
            RecordingConsumer.Received r = RecordingConsumer.RECEIVED.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (r != null && left.remove(r.body)) {
                assertFalse(r.dup);
            }
        }
        assertEquals("not received", Collections.emptyList(), left);
    }

    @Test
    public void deniedMessageComesBack() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("deny:r");
        p.close();
        RecordingConsumer.Received first = RecordingConsumer.await("deny:r", 30);
        assertNotNull(first);
        assertFalse(first.dup);
        // the broker's first retry level is 10 s; the retry topic's route may take one name server poll (30 s)
        RecordingConsumer.Received again = RecordingConsumer.await("deny:r", 70);
        assertNotNull(again);
        assertTrue(again.dup);
    }

    @Test
    public void delayedMessageArrivesNoEarlierThanAsked() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        p.publishDelay("late:r", 5);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("late:r", 40);
        assertNotNull(r);
        assertFalse(r.dup);
        assertTrue("arrived after " + (r.time - t0) + " ms", r.time - t0 >= 5000);
    }

    @Test
    public void broadcastContainingSelfRunsHere() throws Exception {
        BroadcastService.broadcastMessageContainSelf(RocketMQTest.class.getName(), "hit", new Object[]{"b1"});
        assertEquals("b1", awaitLine(HITS, "b1", 30));
    }

    @Test
    public void dynamicQueueIsAddedAndDeleted() throws Exception {
        QueueDef d = new QueueDef();
        d.setName("dyn1");
        ConsumerDef c = new ConsumerDef();
        c.setClassName(RecordingConsumer.class.getName());
        d.setConsumers(Collections.singletonList(c));
        DynamicQueueManager m = DynamicQueueManagerFactory.get("test");
        String real = m.add(d, true);
        assertEquals(QueueManager.getRealQueueName("test", "dyn1"), real);

        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "dyn1");
        p.publish("d1");
        p.close();
        assertNotNull(RecordingConsumer.await("d1", 30));

        assertTrue(m.deleteQueue("dyn1"));
        Consumer consumer = (Consumer) QueueManager.getConsumers().get(real);
        assertFalse(consumer.isStarted());
        String topic = ProducerFactory.getTopicAndGroupName("v1", real);
        assertFalse(server.hasTopic(topic));
    }

    private static String awaitLine(BlockingQueue<String> q, String expected, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            String s = q.poll(left, TimeUnit.MILLISECONDS);
            if (expected.equals(s)) {
                return s;
            }
        }
        return null;
    }
}
