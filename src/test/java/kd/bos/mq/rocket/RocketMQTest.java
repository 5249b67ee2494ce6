/*
 * Starts a RocketMQ name server and broker in this JVM and creates one subscription group. It then
 * attaches a log capture to DemoConsumer and starts the module on virtual host v1. Each test
 * drives the module through MQFactory publishers, BroadcastService, or the topic and dynamic-queue
 * utilities. It then checks what RecordingConsumer or BroadcastProbe received, or asks the server
 * directly about its groups and topics. The server and the started service are static and shared
 * by all tests. All tests use region test, queue q1, unless they add their own queue.
 */
package kd.bos.mq.rocket;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.remoting.RPCHook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.demo.DemoConsumer;
import kd.bos.mq.init.MQService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.LogCapture;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.RocketServer;
import kd.bos.mq.test.TestKit;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

/** The module on type=rocketmq against a name server and broker started in this JVM. */
public class RocketMQTest {

    private static RocketServer server;
    private static LogCapture demoLog;
    private static MQService service;

    @BeforeClass
    public static void start() throws Exception {
        server = RocketServer.start();
        // a group the broker held before this node started, e.g. of a dynamic queue added earlier
        server.createGroup("earlier_group");
        // The capture is attached before the module starts, so the check message handled during
        // the start is already recorded.
        demoLog = LogCapture.attach(DemoConsumer.class);
        // The returned service is kept so that a test can ask whether the start succeeded.
        service = MQTestSupport.start(server.mqServer("v1"));
    }

    @AfterClass
    public static void stop() {
        // The null check lets stop run when the server failed to start.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startChecksConnectionThroughDemoQueue() throws Exception {
        assertTrue(service.isStarted());
        // the check message published before the demo consumer existed reaches it
        assertTrue(TestKit.await(() -> demoLog.messages().contains("check connected"), 30));
    }

    @Test
    public void publishedObjectsReachTheConsumer() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("k", 1);
        // There are four value kinds: a String, a Long, a Map and a mutable List. Each must
        // survive encoding and decoding and come back equal to what was sent.
        List<Object> sent = Arrays.asList("r1", 42L, map, new ArrayList<>(Collections.singletonList("x")));
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        for (Object o : sent) {
            p.publish(o);
        }
        p.close();
        // four broker queues: the order of arrival is not the order of sending
        Map<Object, RecordingConsumer.Received> got = RecordingConsumer.awaitAll(sent, 30);
        // Comparing as sets ignores arrival order. The dup check below then confirms that each
        // body arrived on its first delivery.
        assertEquals("received", new HashSet<>(sent), got.keySet());
        for (RecordingConsumer.Received r : got.values()) {
            assertFalse(r.dup);
        }
    }

    @Test
    public void deniedMessageComesBack() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("deny:r");
        p.close();
        RecordingConsumer.Received first = RecordingConsumer.await("deny:r", 30);
        assertNotNull(first);
        // The first handing over is not flagged as a redelivery; the second one, awaited below,
        // must be.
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
        // The delay is given as 5 and the check below requires at least 5000 ms between sending
        // and receipt, so the unit here is seconds.
        p.publishDelay("late:r", 5);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("late:r", 40);
        assertNotNull(r);
        assertFalse(r.dup);
        // The failure message carries the measured gap in milliseconds, for example "arrived after
        // 4870 ms".
        assertTrue("arrived after " + (r.time - t0) + " ms", r.time - t0 >= 5000);
    }

    @Test
    public void broadcastContainingSelfRunsHere() throws Exception {
        // Because the broadcast includes this node, BroadcastProbe's hit method runs here with
        // argument b1, which the await below looks for.
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[]{"b1"});
        assertTrue(BroadcastProbe.await("b1", 30));
    }

    @Test
    public void groupDeletedAndCreatedAgainIsOnTheBroker() throws Exception {
        // The RocketInfo is looked up through region test's server key. Its user name and password
        // build the ACL hook that every admin call below passes to the broker.
        RocketInfo info = RocketmqFactory.getRocketInfo(ProducerFactory.getRegionServerKey("test"));
        RPCHook hook = ProducerFactory.getAclRPCHook(info.getUsername(), info.getPassword());
        // The group was created in start, before the module ran, so it exists without any action
        // by this test.
        assertTrue(server.hasGroup("earlier_group"));
        RocketMQTopicUtil.deleteSubscriptionGroup(info, "earlier_group", hook);
        assertFalse(server.hasGroup("earlier_group"));
        RocketMQTopicUtil.createSubscriptionGroup(info, "earlier_group", hook);
        assertTrue(server.hasGroup("earlier_group"));
    }

    @Test
    public void dynamicQueueIsAddedAndDeleted() throws Exception {
        QueueDef d = RecordingConsumer.queueDef("dyn1");
        DynamicQueueManager m = DynamicQueueManagerFactory.get("test");
        // add returns the real queue name, which must match what QueueManager derives for region
        // test and queue dyn1.
        String real = m.add(d, true);
        assertEquals(QueueManager.getRealQueueName("test", "dyn1"), real);

        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "dyn1");
        p.publish("d1");
        p.close();
        assertNotNull(RecordingConsumer.await("d1", 30));

        assertTrue(m.deleteQueue("dyn1"));
        // The consumer is still in QueueManager's map after the delete, but it must be stopped.
        Consumer consumer = (Consumer) QueueManager.getConsumers().get(real);
        assertFalse(consumer.isStarted());
        // The broker topic name is derived from virtual host v1 and the real queue name.
        String topic = ProducerFactory.getTopicAndGroupName("v1", real);
        assertFalse(server.hasTopic(topic));
    }
}
