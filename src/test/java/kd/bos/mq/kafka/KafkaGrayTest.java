package kd.bos.mq.kafka;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.init.MQAppGroupListener;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.KafkaServer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;

/**
 * J12 on Kafka: this JVM starts as a gray node of app "grayapp" (group g1); "oldapp" runs here in
 * production. Kafka has no admin count, so the gray manager's counts answer 0 only after 30
 * (messages) or 60 (consumers) idle polls of the listener, one a second. With
 * mq.upgrade.wait.oldqueuetofinish=30 each wait of the listener lasts at most 32 rounds: the wait
 * for old standard consumers ends at that cap, and a drained queue reaches 0 at the 31st round.
 */
public class KafkaGrayTest {

    private static final String VHOST = "v1";

    private static KafkaServer kafka;
    private static String tag;

    @BeforeClass
    public static void start() throws Exception {
        kafka = KafkaServer.start();
        tag = MQTestSupport.tag();
        // Set before the gray node starts. 30 caps each listener wait at 32 rounds of one second,
        // as described above.
        System.setProperty("mq.upgrade.wait.oldqueuetofinish", "30");
        MQTestSupport.startGrayNode(kafka.mqServer(VHOST), "kd.bos.mq.test.mq_kafka_gray.xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (kafka != null) {
            kafka.stop();
        }
    }

    @Test
    public void grayToProductionAndElimination() throws Exception {
        // The gray queue carries the ".g1." group segment and the standard one has none; both end
        // in this run's tag.
        String gray = "kgray.gq.g1." + tag;
        String standard = "kgray.gq." + tag;
        String old = "kgray.eq." + tag;
        assertTrue(QueueManager.getConsumers().containsKey(gray));
        // Before promotion only the gray queue is consumed here.
        assertFalse(QueueManager.getConsumers().containsKey(standard));
        // Both consumers must fetch every partition before the first publish, or a record on a
        // partition without a committed offset could be skipped.
        assertTrue(kafka.awaitFetching(topic(gray), 60));
        assertTrue(kafka.awaitFetching(topic(old), 60));

        MessagePublisher p = MQFactory.get().createSimplePublisher("kgray", "gq");
        p.publish("to-gray");
        assertNotNull(RecordingConsumer.await("to-gray", 30));

        // Promotes group g1 of grayapp and eliminates group g0 of oldapp, both on this node.
        new MQAppGroupListener().grayToProductionNode("grayapp", "g1");
        new MQAppGroupListener().productionToEliminateNode("oldapp", "g0");

        // the standard queue gets a consumer, and publishing switches to it
        assertTrue(TestKit.await(() -> QueueManager.getConsumers().containsKey(standard), 120));
        assertTrue(((Consumer) QueueManager.getConsumers().get(standard)).isStarted());
        assertTrue(kafka.awaitFetching(topic(standard), 30));
        p.publish("after-switch");
        RecordingConsumer.Received r = RecordingConsumer.await("after-switch", 30);
        assertNotNull(r);
        // The message id starts with its topic and "_", so the prefix shows the standard topic
        // carried it.
        assertTrue(r.messageId, r.messageId.startsWith(topic(standard) + "_"));

        // the drained gray topic is deleted and its consumer stopped; the topic stays deleted
        Consumer grayConsumer = (Consumer) QueueManager.getConsumers().get(gray);
        assertTrue(TestKit.await(() -> !grayConsumer.isStarted(), 120));
        assertFalse(kafka.hasTopic(topic(gray)));
        // After deletion no consumer may fetch from the gray topic, in line with the hasTopic
        // checks.
        assertTrue(TestKit.await(() -> KafkaServer.fetchingPartitions(topic(gray)) == 0, 30));

        // the same publisher keeps sending to the standard queue
        r = publishUntilReceived(p, "after-switch-2");
        assertNotNull(r);
        assertTrue(r.messageId, r.messageId.startsWith(topic(standard) + "_"));
        p.close();
        // Checked again after more sends: the gray topic must stay deleted.
        assertFalse(kafka.hasTopic(topic(gray)));

        // the eliminated app: its consumer has stopped, publishing fails
        Consumer oldConsumer = (Consumer) QueueManager.getConsumers().get(old);
        assertTrue(TestKit.await(() -> !oldConsumer.isStarted(), 60));
        MQTestSupport.assertPublishRefusedAfterElimination("kgray", "eq");
    }

    private static String topic(String realQueueName) {
        // Maps a real queue name to its topic under VHOST through ProducerFactory.
        return ProducerFactory.getTopicAndGroupName(VHOST, realQueueName);
    }

    /**
     * Stopping the gray consumer changes the group's subscription: the standard partitions that
     * hold no committed offset yet start again from the end, so a record sent while that settles
     * is skipped. Sends again (bounded) until one arrives.
     */
    private static RecordingConsumer.Received publishUntilReceived(MessagePublisher p, String body) throws Exception {
        // Three tries of 10 s bound the wait to about 30 s. null makes the caller's assertNotNull
        // fail.
        for (int i = 0; i < 3; i++) {
            p.publish(body);
            RecordingConsumer.Received r = RecordingConsumer.await(body, 10);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
