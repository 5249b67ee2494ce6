/*
 * Makes this JVM the only node of an app-split cluster deploying app1 and app2, with only app1
 * allowed to broadcast, and starts the module on RocketMQ virtual host v1. One test publishes to a
 * partition queue keyed by app id and checks that the topic and consumer now exist. The other
 * broadcasts to each app. The in-JVM server and the temporary management-centre directory are
 * static and released in stop.
 */
package kd.bos.mq.rocket;

import static org.junit.Assert.*;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.mq.test.RocketServer;

/**
 * Type rocketmq on a node deploying app1 and app2 of an app-split cluster (this JVM is the only
 * node): partition topics created on demand, broadcast to one app through its own topic.
 */
public class RocketPartitionTest {

    private static RocketServer server;
    private static Path mcData;

    @BeforeClass
    public static void start() throws Exception {
        server = RocketServer.start();
        System.setProperty("monitorPort", "0");
        // appSplitNode returns a data directory, which stop deletes.
        mcData = MQTestSupport.appSplitNode("app1,app2");
        // Only app1 is listed, so the broadcast to app2 in the second test must be refused.
        System.setProperty("broadcast.support.appids", "app1");
        MQTestSupport.start(server.mqServer("v1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (mcData != null) {
            TestKit.deleteTree(mcData.toFile());
        }
    }

    @Test
    public void partitionPublishCreatesTheAppTopicAndItsConsumer() throws Exception {
        MessagePublisher p = MQFactory.get().createPartitionPublisher("part", "orders", PartitionStrategy.APP_ID);
        try {
            p.publish("rp1", "app1");
            // The 60 s wait leaves room for creating the app1 topic and starting its consumer on
            // this first publish.
            assertNotNull(RecordingConsumer.await("rp1", 60));
        } finally {
            p.close();
        }
        String real = QueueManager.getRealQueueName("part", "orders.app1");
        // The topic name is derived from v1 and the real name of orders.app1, the queue the
        // partition publisher chose for app1.
        assertTrue(server.hasTopic(ProducerFactory.getTopicAndGroupName("v1", real)));
        assertTrue(((Consumer) QueueManager.getConsumers().get(real)).isStarted());
    }

    @Test
    public void broadcastToAnAppRunsOnItsNodesAndAnUnsupportedAppIsRefused() throws Exception {
        BroadcastService.broadcastMessageContainSelfWithApp("app1", BroadcastProbe.class.getName(), "hit", new Object[]{"rocket-app1"});
        assertTrue(BroadcastProbe.await("rocket-app1", 30));
        try {
            // app2 is deployed here but not in broadcast.support.appids, so this call must throw a
            // KDException.
            BroadcastService.broadcastMessageContainSelfWithApp("app2", BroadcastProbe.class.getName(), "hit", new Object[]{"rocket-app2"});
            fail("app2 is not a broadcast app");
        } catch (KDException expected) {
        }
    }
}
