/*
 * Runs in name order a, b, c on RabbitMQ, each against the consumer of queue hq in region heal.
 * Every test breaks something (a channel, the connection, then a channel while the shared pool is
 * full) and checks recovery through the broker's consumer count, the consumer's current channel
 * and a message round trip. Each test looks the consumer up again from QueueManager because
 * recovery may replace its channel.
 */
package kd.bos.mq.heal;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.rabbitmq.client.Channel;

import kd.bos.context.RequestContextCreator;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.threads.ThreadPool;

/**
 * J17 on RabbitMQ: the consumer comes back after the broker closes this JVM's connection, and after
 * a channel error. The channel error comes first, while the queue is idle: a consumer does not
 * re-subscribe while deliveries still run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelfHealingTest {

    @BeforeClass
    public static void start() {
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_heal.xml");
        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @Test
    public void b_consumerComesBackAfterConnectionClosed() throws Exception {
        String queue = QueueManager.getRealQueueName("heal", "hq");
        MQGrayManager gm = MQGrayManager.get("heal");
        // Exactly one consumer before the connection is cut, so the later check for one shows a
        // return and not a duplicate.
        assertEquals(1, gm.consumerCount("heal", queue));

        // Retries until at least one of this instance's connections has been closed through the
        // management API.
        assertTrue(TestKit.await(() -> RabbitAdmin.closeConnectionsOf(Instance.getInstanceId()) > 0, 20));
        assertTrue(TestKit.await(() -> {
            try {
                return gm.consumerCount("heal", queue) == 1;
            } catch (RuntimeException e) {
                return false;
            }
        }, 60));
        MessagePublisher p = MQFactory.get().createSimplePublisher("heal", "hq");
        p.publish("after-close");
        p.close();
        assertNotNull(RecordingConsumer.await("after-close", 20));
    }

    @Test
    public void a_consumerResubscribesAfterItsChannelFails() throws Exception {
        String queue = QueueManager.getRealQueueName("heal", "hq");
        MQGrayManager gm = MQGrayManager.get("heal");
        RabbitConsumer consumer = (RabbitConsumer) QueueManager.getConsumers().get(queue);
        // Keeps the old channel so that recovery can be told apart from the same channel staying
        // open.
        Channel failing = consumer.getChannel();
        // a channel error: the broker closes the channel (406, unknown delivery tag)
        failing.basicAck(987654321L, false);
        // All three must hold: the old channel is closed, the consumer holds a different one, and
        // the broker sees one consumer, not two.
        assertTrue(TestKit.await(() -> !failing.isOpen() && consumer.getChannel() != failing
                && gm.consumerCount("heal", queue) == 1, 20));
        MessagePublisher p = MQFactory.get().createSimplePublisher("heal", "hq");
        p.publish("after-channel-error");
        p.close();
        assertNotNull(RecordingConsumer.await("after-channel-error", 20));
    }

    @Test
    public void c_noResubscribeWhileADeliveryWaitsInThePool() throws Exception {
        String queue = QueueManager.getRealQueueName("heal", "hq");
        RabbitConsumer consumer = (RabbitConsumer) QueueManager.getConsumers().get(queue);
        // every thread of the consumers' shared pool busy
        Field f = RabbitConsumer.class.getDeclaredField("pool");
        f.setAccessible(true);
        CountDownLatch gate = new CountDownLatch(1);
        // Submits as many blocking tasks as the pool's maximum size (32 unless
        // mq.consumer.maxpoolsize says otherwise), so the delivery below finds no free thread.
        for (int i = 0; i < Integer.parseInt(System.getProperty("mq.consumer.maxpoolsize", "32")); i++) {
            ((ThreadPool) f.get(null)).execute(() -> {
                try {
                    gate.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            });
        }
        try {
            Message m = new Message();
            m.setBody("waiting");
            m.setRequestContext(RequestContextCreator.createForMQ());
            MessagePublisher p = MQFactory.get().createSimplePublisher("heal", "hq");
            // Publishes already encoded bytes with a confirm, so the message is on the broker
            // before the wait starts.
            p.$$publishConfirm(MessageSerde.get().encode(m));
            p.close();
            // Zero messages on the broker means it was delivered and now waits, unacked, for a
            // pool thread.
            assertTrue(TestKit.await(() -> RabbitAdmin.messageCount(queue) == 0, 20));
            // the channel fails while its delivery waits for a pool thread: no new channel, on which
            // that delivery would ack its old tag
            Channel failing = consumer.getChannel();
            failing.basicAck(987654321L, false);
            // Over 3 seconds the consumer must keep the failed channel.
            assertFalse(TestKit.await(() -> consumer.getChannel() != failing, 3));
        } finally {
            // Released in finally so that a failed assertion does not leave the pool blocked for
            // 60 seconds.
            gate.countDown();
        }
        assertNotNull(RecordingConsumer.await("waiting", 20));
    }
}
