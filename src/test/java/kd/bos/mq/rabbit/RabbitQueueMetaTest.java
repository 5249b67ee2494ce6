/*
 * Starts an embedded ZooKeeper with a Curator client, points the module's configuration and
 * partition-consumer store at it, saves two partition queues into a temporary management-centre
 * directory, and only then starts the module on RabbitMQ, so the start finds the saved queues. The
 * tests publish to restored and newly created partition queues and look for each consumer's
 * ZooKeeper node. They also invoke the private restore step directly. The static server, client
 * and directory are shared by both tests and released in stop.
 */
package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


import kd.bos.dc.utils.MCApiUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.BroadcastConsumerWrapper;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.mq.test.ZooKeeperServer;

/**
 * Partition queues saved in the management centre come back with their consumers when the service
 * starts; with the ZooKeeper store each consumer of a partition queue is a ZooKeeper node.
 */
public class RabbitQueueMetaTest {

    private static ZooKeeperServer zk;
    private static CuratorFramework zkClient;
    private static Path mcData;

    @BeforeClass
    public static void start() throws Exception {
        zk = ZooKeeperServer.start();
        // RetryOneTime(500) makes Curator retry a failed operation once, after 500 ms.
        zkClient = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(500));
        zkClient.start();
        System.setProperty("configUrl", zk.getConnectString());
        System.setProperty("mq.partition.consumer.store.type", "zookeeper");
        System.setProperty("monitorPort", "0");
        mcData = Files.createTempDirectory("mc-data");
        // Saved queue metadata goes to a fresh temporary directory, which stop deletes, so one
        // run's saved queues do not leak into the next.
        System.setProperty(MCApiUtil.DATA_DIR_PROPERTY, mcData.toString());
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_partition_test.xml");
        // what an earlier run of the service left in the management centre
        QueueMetaManager.persistenceQueueMeta("part@#orders@#app5");
        // These two saved names correspond to the partition queues orders.app5 and orders.app7
        // that the tests use.
        QueueMetaManager.persistenceQueueMeta("part@#orders@#app7");
        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each short name is mapped to its real broker name for region part before deletion, so
        // the queues these tests create are removed from RabbitMQ.
        RabbitAdmin.deleteQueues(Arrays.stream(new String[]{"orders", "orders.app5", "orders.app6", "orders.app7", "seq", "lazy"})
                .map(q -> QueueManager.getRealQueueName("part", q)).toArray(String[]::new));
        // The null checks let stop run after a start that failed partway.
        if (zkClient != null) {
            zkClient.close();
        }
        if (zk != null) {
            zk.stop();
        }
        if (mcData != null) {
            TestKit.deleteTree(mcData.toFile());
        }
    }

    private static boolean consumerNode(String queue) throws Exception {
        String path = "/default/runtime/mqtx/consumers/127.0.0.1#" + QueueManager.getRealQueueName("part", queue);
        return zkClient.checkExists().forPath(path) != null;
    }

    @Test
    public void savedPartitionQueueComesBackWithItsConsumerRegisteredInZooKeeper() throws Exception {
        // orders.app5 was only saved, never published to before, so consuming here shows its
        // consumer was restored at start.
        MessagePublisher p = MQFactory.get().createSimplePublisher("part", "orders.app5");
        p.publish("restored");
        p.close();
        assertNotNull(RecordingConsumer.await("restored", 30));
        assertTrue(consumerNode("orders.app5"));
        // ZooKeeper knows the consumer, so the registration goes by MQ broadcast and finds it running
        MessagePublisher pp = MQFactory.get().createPartitionPublisher("part", "orders", PartitionStrategy.APP_ID);
        pp.publish("again", "app5");
        assertNotNull(RecordingConsumer.await("again", 30));

        // app6 was never saved, so this publish has to create the partition queue and its
        // consumer, and the check below finds its new node.
        pp.publish("new1", "app6");
        assertNotNull(RecordingConsumer.await("new1", 30));
        assertTrue(consumerNode("orders.app6"));
        pp.publish("new2", "app6");
        assertNotNull(RecordingConsumer.await("new2", 30));
        pp.close();
        // Exactly one consumer on each queue shows that repeated publishes to app5 and app6 did
        // not start a second consumer.
        assertEquals(1, RabbitAdmin.consumerCount(QueueManager.getRealQueueName("part", "orders.app5")));
        assertEquals(1, RabbitAdmin.consumerCount(QueueManager.getRealQueueName("part", "orders.app6")));
    }

    /** The restore that runs 90 s after the start registers a saved partition queue's consumer on every node. */
    @Test
    public void restoreRegistersTheConsumerOfASavedPartitionQueueOnEveryNode() throws Exception {
        // restoreQueueMeta is private and static, so it is reached by reflection and invoked with
        // a null target.
        Method restore = QueueMetaManager.class.getDeclaredMethod("restoreQueueMeta");
        restore.setAccessible(true);
        restore.invoke(null);
        // The check uses the real name of orders.app7, the second queue saved in start.
        assertTrue(BroadcastConsumerWrapper.validBroadcast(QueueManager.getRealQueueName("part", "orders.app7")));
    }
}
