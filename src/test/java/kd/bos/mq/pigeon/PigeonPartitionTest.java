package kd.bos.mq.pigeon;

import static org.junit.Assert.*;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;

/**
 * Type pigeon on a node deploying app1 and app2 of an app-split cluster (this JVM is the only
 * node): partition queues announced through the pigeon broadcast, dynamic queues, per-app broadcast.
 */
public class PigeonPartitionTest {

    private static Path mcData;

    @BeforeClass
    public static void start() throws Exception {
        // appSplitNode writes a data directory for an app-split node deploying app1 and app2; it
        // is deleted after the class.
        mcData = MQTestSupport.appSplitNode("app1,app2");
        MQTestSupport.start("type=pigeon\nvhost=v1");
        // publishing runs in a request, as on the platform
        RequestContext.create(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        // mcData stays null when set-up failed before the node was written, so there is nothing to
        // delete.
        if (mcData != null) {
            TestKit.deleteTree(mcData.toFile());
        }
    }

    /** With broadcast type mq the registration goes through the global broadcast, here pigeon's RPC. */
    @Test
    public void partitionPublishStartsTheConsumerThroughThePigeonBroadcast() throws Exception {
        // Cleared in the finally block, so the other cases run with the default broadcast type.
        System.setProperty("mq.queue.consumer.broadcast.type", "mq");
        MessagePublisher p = MQFactory.get().createPartitionPublisher("part", "orders", PartitionStrategy.APP_ID);
        try {
            p.publish("pp1", "app1");
            assertNotNull(RecordingConsumer.await("pp1", 30));
        } finally {
            System.clearProperty("mq.queue.consumer.broadcast.type");
            p.close();
        }
        // The partition key is appended to the queue name, so app1's queue is orders.app1 before
        // the real name is formed.
        String real = QueueManager.getRealQueueName("part", "orders.app1");
        assertTrue(((Consumer) QueueManager.getConsumers().get(real)).isStarted());
        // On pigeon a queue exists as a row in the store of its region; a null query result means
        // no queue.
        assertNotNull(QueueEntityHelper.query(StoreDbConfigFactory.getDbConfigByRegion("part"), real));
    }

    @Test
    public void dynamicQueueIsAddedWithItsConsumerAndItsRowDeleted() throws Exception {
        QueueDef def = RecordingConsumer.queueDef("dyn1");

        DynamicQueueManager m = DynamicQueueManagerFactory.get("part");
        String real = m.add(def, true);
        assertEquals(QueueManager.getRealQueueName("part", "dyn1"), real);

        MessagePublisher p = MQFactory.get().createSimplePublisher("part", "dyn1");
        p.publish("pd1");
        p.close();
        assertNotNull(RecordingConsumer.await("pd1", 30));
        assertNotNull(QueueEntityHelper.query(StoreDbConfigFactory.getDbConfigByRegion("part"), real));

        // Deleting the queue must also remove its row, which the null check below proves.
        assertTrue(m.deleteQueue("dyn1"));
        assertNull(QueueEntityHelper.query(StoreDbConfigFactory.getDbConfigByRegion("part"), real));
    }

    /** A broadcast to an app goes to the nodes listing it; this node lists app1. */
    @Test
    public void broadcastToAnAppRunsOnItsNodes() throws Exception {
        BroadcastService.broadcastMessageContainSelfWithApp("app1", BroadcastProbe.class.getName(), "hit", new Object[]{"pigeon-app1"});
        assertTrue(BroadcastProbe.await("pigeon-app1", 20));
    }
}
