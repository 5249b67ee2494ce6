/*
 * Runs the partition, dynamic queue, broadcast, sequential and lazy queue cases against RabbitMQ,
 * with this JVM as the only node of an app-split cluster that deploys app1, app2 and app3. start()
 * sets the node properties and starts a competing elector before it starts the MQ service. It then
 * opens a raw broker connection, which the cases use to probe queues and to stand in for another
 * node. The bodies the test consumers receive are collected in RecordingConsumer, and the cases
 * wait on them. stop() deletes the real queues behind every short name used here and removes the
 * app-split data directory.
 */
package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;

/**
 * Partition publishing, dynamic queues, broadcast, sequential and lazy queues on RabbitMQ, on a node
 * deploying app1..app3 of an app-split cluster (this JVM is the only node).
 */
public class RabbitPartitionTest {

    /**
     * The same suffix goes into the election name below and into the fanout exchange name that the
     * broadcast cases bind to and publish on.
     */
    private static final String TAG = MQTestSupport.tag();
    /**
     * thisNode() looks up this exact key in ElectFactory's ELECTIONS, and it throws if the MQ node
     * has not joined it, so the name must match the one the service elects under.
     */
    private static final String SEQ_ELECTION = "SequentialQueueElect_app1_" + TAG;

    /**
     * Opened only after the service has started. stop() checks it for null so that queue cleanup
     * is skipped when start() failed early.
     */
    private static Connection connection;
    private static Path mcData;
    /** Started before the service, so this JVM's MQ node is not the first in the election. */
    private static Elector otherNode;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("monitorPort", "0");
        // app9 is left out on purpose, so that one case can publish to a partition of an app that
        // is not deployed here.
        mcData = MQTestSupport.appSplitNode("app1,app2,app3");
        // Only app1 may be named in an app broadcast, so the app2 broadcast below must be refused.
        System.setProperty("broadcast.support.appids", "app1");
        otherNode = ElectFactory.getElector(SEQ_ELECTION);
        // The sequential case later stops and restarts this elector to move the master role
        // between it and the service's node.
        otherNode.start();
        MQTestSupport.start(MQTestSupport.RABBIT);
        connection = RabbitAdmin.connect("/", "RabbitPartitionTest");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (connection != null) {
            connection.close();
            // Each short name is turned into its real broker name under region "part". The list
            // covers every queue the cases may create, including dyn1, which its own case already
            // deletes.
            RabbitAdmin.deleteQueues(Arrays.stream(new String[]{"orders", "orders.app1", "orders.app2", "orders.app3", "orders.app9", "seq", "lazy", "dyn1"})
                    .map(q -> QueueManager.getRealQueueName("part", q)).toArray(String[]::new));
        }
        if (mcData != null) {
            TestKit.deleteTree(mcData.toFile());
        }
    }

    /** Waits until every body has been consumed, in any order. */
    private static void awaitAll(long seconds, String... bodies) throws InterruptedException {
        // The comparison is between sets of bodies, so a missing body shows up in the failure as a
        // difference and not as a timeout count.
        assertEquals("consumed", new HashSet<>(Arrays.asList(bodies)),
                RecordingConsumer.awaitAll(Arrays.asList(bodies), seconds).keySet());
    }

    private static long consumers(String queue) throws Exception {
        return RabbitAdmin.consumerCount(QueueManager.getRealQueueName("part", queue));
    }

    private static boolean queueExists(String realName) throws Exception {
        // A failed passive declare makes the broker close the channel, so the channel is closed by
        // hand only on the success path.
        Channel ch = connection.createChannel();
        try {
            ch.queueDeclarePassive(realName);
            ch.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void assertRefused(Runnable publish) {
        try {
            publish.run();
            fail("a keyless publish was accepted");
        } catch (KDException e) {
            // assertSame is enough here because the error codes are compared as shared constants.
            assertSame(BosErrorCode.partitionMqException, e.getErrorCode());
        }
    }

    @Test
    public void partitionPublishCreatesQueueAndConsumerThroughEachBroadcastType() throws Exception {
        // With APP_ID the key is the app id, so "app1" goes to the partition queue orders.app1, as
        // the consumer counts below confirm.
        MessagePublisher p = MQFactory.get().createPartitionPublisher("part", "orders", PartitionStrategy.APP_ID);
        try {
            // http, the default: this node's monitor endpoint is called
            p.publish("p-http", "app1");
            // The property is changed between publishes, so each new partition queue has its
            // consumer started through a different broadcast type: http, then mq, then rpc.
            System.setProperty("mq.queue.consumer.broadcast.type", "mq");
            p.publish("p-mq", "app2");
            System.setProperty("mq.queue.consumer.broadcast.type", "rpc");
            p.publish("p-rpc", "app3");
            awaitAll(60, "p-http", "p-mq", "p-rpc");
            assertEquals(1, consumers("orders.app1"));
            assertEquals(1, consumers("orders.app2"));
            assertEquals(1, consumers("orders.app3"));
            // the management centre keeps the partition queues for the next start
            assertTrue(((List<?>) QueueMetaManager.getQueueMeta("")).containsAll(
                    Arrays.asList("part@#orders@#app1", "part@#orders@#app2", "part@#orders@#app3")));
        } finally {
            // Cleared in finally so the cases after this one go back to the default http type even
            // if an assertion failed.
            System.clearProperty("mq.queue.consumer.broadcast.type");
            p.close();
        }
    }

    @Test
    public void partitionQueueOfAnAppNotDeployedHereGetsNoConsumerAndKeylessPublishIsRefused() throws Exception {
        MessagePublisher p = MQFactory.get().createPartitionPublisher("part", "orders", PartitionStrategy.APP_ID);
        try {
            // The queue is still created on the broker, but no consumer starts for it because app9
            // is not deployed on this node.
            p.publish("p-app9", "app9");
            assertTrue(queueExists(QueueManager.getRealQueueName("part", "orders.app9")));
            assertEquals(0, consumers("orders.app9"));

            // All four publish forms need a key: no key, an empty key, a delayed publish and a
            // publish in a DB transaction.
            assertRefused(() -> p.publish("no key"));
            assertRefused(() -> p.publish("no key", ""));
            assertRefused(() -> p.publishDelay("no key", 5));
            assertRefused(() -> p.publishInDbTranscation("route", "no key"));
        } finally {
            p.close();
        }
    }

    @Test
    public void dynamicQueueIsAddedWithItsConsumerAndDeletedOnTheBroker() throws Exception {
        QueueDef def = RecordingConsumer.queueDef("dyn1");
        def.setDuration(false);

        DynamicQueueManager m = DynamicQueueManagerFactory.get("part");
        // add returns the real queue name and registers the same QueueDef object, which the
        // assertSame below checks.
        String real = m.add(def, true);
        assertEquals(QueueManager.getRealQueueName("part", "dyn1"), real);
        assertSame(def, m.getQueueDef("dyn1"));

        MessagePublisher p = MQFactory.get().createSimplePublisher("part", "dyn1");
        p.publish("d1");
        p.close();
        awaitAll(30, "d1");

        // The queue must also be gone from the broker, which the failed passive declare shows.
        assertTrue(m.deleteQueue("dyn1"));
        assertFalse(queueExists(real));
    }

    @Test
    public void broadcastRunsOnTheNodesItNames() throws Exception {
        String me = BroadcastProbe.class.getName();
        // another node's view of the cluster broadcast: a queue of its own on the fanout exchange
        Channel other = connection.createChannel();
        // This queue is server-named and bound to this run's fanout exchange. It counts what
        // reaches another node: both broadcasts above, while only the ContainSelf one also runs
        // here.
        String otherQueue = other.queueDeclare().getQueue();
        other.queueBind(otherQueue, "exchange_fanout_default" + TAG, "");

        BroadcastService.broadcastMessage(me, "hit", new Object[]{"others"});
        BroadcastService.broadcastMessageContainSelf(me, "hit", new Object[]{"all"});
        // The first local hit must be "all", because the broadcast without self does not run on
        // this node.
        assertEquals("all", BroadcastProbe.HITS.poll(30, TimeUnit.SECONDS));
        assertTrue("the other node's two broadcasts", TestKit.await(() -> other.messageCount(otherQueue) == 2, 30));
        other.close();

        BroadcastService.broadcastMessageWithApp("app1", me, "hit", new Object[]{"app1-others"});
        BroadcastService.broadcastMessageContainSelfWithApp("app1", me, "hit", new Object[]{"app1-all"});
        assertEquals("app1-all", BroadcastProbe.HITS.poll(30, TimeUnit.SECONDS));
        try {
            BroadcastService.broadcastMessageContainSelfWithApp("app2", me, "hit", new Object[]{"app2"});
            fail("app2 is not a broadcast app");
        } catch (KDException expected) {
        }

        // While this property is set, neither ContainSelf call reaches BroadcastProbe, so the next
        // two hits polled can only be the enabled ones.
        System.setProperty("boradcast.disable", "true");
        try {
            BroadcastService.broadcastMessageContainSelf(me, "hit", new Object[]{"disabled"});
            BroadcastService.broadcastMessageContainSelfWithApp("app1", me, "hit", new Object[]{"disabled"});
        } finally {
            System.clearProperty("boradcast.disable");
        }
        BroadcastService.broadcastMessageContainSelf(me, "hit", new Object[]{"enabled"});
        BroadcastService.broadcastMessageContainSelfWithApp("app1", me, "hit", new Object[]{"app1-enabled"});
        assertEquals(new HashSet<>(Arrays.asList("enabled", "app1-enabled")),
                new HashSet<>(Arrays.asList(BroadcastProbe.HITS.poll(30, TimeUnit.SECONDS), BroadcastProbe.HITS.poll(30, TimeUnit.SECONDS))));
    }

    /** A broadcast this node cannot read is settled; the broadcasts after it still run here. */
    @Test
    public void broadcastsRunAfterAnUnreadableOne() throws Exception {
        Channel ch = connection.createChannel();
        // Raw bytes are put straight on the fanout exchange, bypassing BroadcastService, so this
        // node's broadcast consumer cannot read them.
        ch.basicPublish("exchange_fanout_default" + TAG, "", null, "not a broadcast item".getBytes());
        ch.close();
        // it is denied once (0.5 s) and discarded on its redelivery
        Thread.sleep(2000);
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[]{"after-unreadable"});
        assertTrue(BroadcastProbe.await("after-unreadable", 30));
    }

    @Test
    public void sequentialQueueIsConsumedOnlyByTheElectedNodeAndLazyQueueOnceStarted() throws Exception {
        // Neither consumer has been started, so the two messages published below wait on the
        // broker with no subscriber.
        Consumer seq = QueueManager.getLazyInitConsumer("part", "seq");
        Consumer lazy = QueueManager.getLazyInitConsumer("part", "lazy");
        assertFalse(seq.isStarted());
        assertFalse(lazy.isStarted());

        MessagePublisher p = MQFactory.get().createSimplePublisher("part", "seq");
        p.publish("s1");
        p.close();
        p = MQFactory.get().createSimplePublisher("part", "lazy");
        p.publish("l1");
        p.close();
        assertEquals(0, consumers("seq"));
        assertEquals(0, consumers("lazy"));

        // the other node leaves: this node is elected and consumes
        otherNode.stop();
        assertTrue(seq.isStarted());
        awaitAll(30, "s1");
        assertEquals(1, consumers("seq"));
        // s1 is recorded inside onMessage; a delivery still running makes start() refuse to subscribe
        Field f = RabbitConsumer.class.getDeclaredField("queueActiveThreadCount");
        f.setAccessible(true);
        AtomicInteger active = (AtomicInteger) f.get(seq);
        assertTrue(TestKit.await(() -> active.get() == 0, 10));

        // this node loses the election (the other node is back): it stops consuming
        Elector thisNode = thisNode();
        // The other elector rejoins before this one leaves, so the master role passes to it and
        // not to nobody.
        otherNode.start();
        thisNode.stop();
        assertTrue(otherNode.isMaster());
        assertFalse(seq.isStarted());
        // The broker drops the consumer after the channel closes, so the count is awaited rather
        // than checked once.
        assertTrue("the sequential consumer to go", TestKit.await(() -> consumers("seq") == 0, 30));

        // and is elected again: it consumes on a new channel
        thisNode.start();
        otherNode.stop();
        assertTrue(seq.isStarted());
        p = MQFactory.get().createSimplePublisher("part", "seq");
        p.publish("s2");
        p.close();
        awaitAll(30, "s2");

        // A lazy consumer only subscribes when start() is called, and l1 has been waiting since it
        // was published.
        lazy.start();
        awaitAll(30, "l1");
    }

    /** The MQ node's own participant in the sequential queues' election. */
    @SuppressWarnings("unchecked")
    private static Elector thisNode() throws Exception {
        Field f = ElectFactory.class.getDeclaredField("ELECTIONS");
        f.setAccessible(true);
        // The participant list for the sequential election is shared with ElectFactory, so it is
        // iterated under its own lock.
        List<Elector> queue = ((Map<String, List<Elector>>) f.get(null)).get(SEQ_ELECTION);
        synchronized (queue) {
            for (Elector e : queue) {
                // Only two participants are expected, so the first entry that is not otherNode is
                // taken as the MQ node's elector.
                if (e != otherNode) {
                    return e;
                }
            }
        }
        throw new AssertionError("the MQ node is not in the election");
    }
}
