package kd.bos.mq.kafka;

import static org.junit.Assert.*;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.KafkaServer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;

/** Type kafka on a node deploying app1 and app2 of an app-split cluster (this JVM is the only node). */
public class KafkaPartitionTest {

    private static KafkaServer kafka;
    private static Path mcData;

    @BeforeClass
    public static void start() throws Exception {
        // a broker's default: a new group joins 3 s after it asks
        System.setProperty("test.kafka.rebalanceDelayMs", "3000");
        // The rebalance delay property is set before the broker starts.
        kafka = KafkaServer.start();
        System.setProperty("monitorPort", "0");
        // Only app2 may take app broadcasts; the app2 broadcast test relies on it.
        System.setProperty("broadcast.support.appids", "app2");
        // Returns a directory for the app-split node, which stop() deletes.
        mcData = MQTestSupport.appSplitNode("app1,app2");
        MQTestSupport.start(kafka.mqServer("v1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (kafka != null) {
            kafka.stop();
        }
        if (mcData != null) {
            TestKit.deleteTree(mcData.toFile());
        }
    }

    /** The app's partition topic and its consumer are made by the first publish, which is consumed too. */
    @Test
    public void firstPartitionMessageOfAnAppIsConsumed() throws Exception {
        MessagePublisher p = MQFactory.get().createPartitionPublisher("part", "orders", PartitionStrategy.APP_ID);
        try {
            // "app2" is the value the APP_ID strategy partitions by. The 60 s wait covers topic
            // creation and the 3 s group join.
            p.publish("kp1", "app2");
            assertNotNull(RecordingConsumer.await("kp1", 60));
        } finally {
            p.close();
        }
    }

    @Test
    public void appBroadcastAfterOneThatFailsStillRuns() throws Exception {
        // The app broadcast topic ends in "_app2"; dots become dashes as in other topic names.
        String topic = ("v1_broadcast_queue_" + Instance.getClusterName() + MQTestSupport.tag() + "_app2").replace('.', '-');
        assertTrue(kafka.awaitFetching(topic, 60));
        // a record that is no broadcast item: reading it throws
        kafka.send(topic, "no broadcast".getBytes());
        BroadcastService.broadcastMessageContainSelfWithApp("app2", BroadcastProbe.class.getName(), "hit", new Object[] { "a2" });
        assertTrue(BroadcastProbe.await("a2", 30));
    }
}
