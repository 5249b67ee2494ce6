/*
 * Enables consumer statistics and starts the module on RabbitMQ with the stat test queue file. It
 * then compares the module's active and total counts for region stat, queue sq with the broker's
 * consumer and message counts. GateConsumer holds each message until a shared latch opens, which
 * freezes the counts at a known point mid-consumption.
 */
package kd.bos.mq.stat;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.GateConsumer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.TestKit;

/** J15 on RabbitMQ: active and total counts of a consumer, and the broker's counts. */
public class ConsumerStatsTest {

    @BeforeClass
    public static void start() {
        System.setProperty("mq.consumer.stat.enable", "true");
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_stat.xml");
        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @Test
    public void countsFollowConsumption() throws Exception {
        String queue = QueueManager.getRealQueueName("stat", "sq");
        MQGrayManager gm = MQGrayManager.get("stat");
        // Exactly one consumer is registered on the queue before anything is published.
        assertEquals(1, gm.consumerCount("stat", queue));
        // A fresh latch of count 1 blocks the consumer threads until countDown below.
        GateConsumer.gate = new CountDownLatch(1);
        MessagePublisher p = MQFactory.get().createSimplePublisher("stat", "sq");
        for (int i = 0; i < 3; i++) {
            p.publish("m" + i);
        }
        p.close();
        // concurrency 2: two messages in onMessage, one waiting on the broker
        assertTrue(TestKit.await(() -> ConsumerStats.getActiveCount(queue) == 2
                && ConsumerStats.getTotalCount(queue) == 2, 20));
        // The broker counts all three messages, the two held unacked plus the one waiting.
        assertTrue(TestKit.await(() -> gm.messageCount("stat", queue) == 3, 10));

        GateConsumer.gate.countDown();
        assertTrue(TestKit.await(() -> GateConsumer.DONE.size() == 3, 20));
        assertTrue(TestKit.await(() -> ConsumerStats.getActiveCount(queue) == 0, 10));
        // After release the total reaches 3, one for each message, and no work stays active.
        assertEquals(3, ConsumerStats.getTotalCount(queue));
        assertEquals(0, gm.messageCount("stat", queue));
    }
}
