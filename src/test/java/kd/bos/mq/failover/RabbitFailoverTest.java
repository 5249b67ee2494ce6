package kd.bos.mq.failover;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import kd.bos.context.RequestContextCreator;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * J14 with RabbitMQ as primary (vhost "/") and a vhost of this run's own as the failover MQ. The
 * failover MQ holds an empty queue fa and three messages of queue fb, as an outage left them.
 */
public class RabbitFailoverTest {

    private static String tag;
    private static String vhost;

    @BeforeClass
    public static void start() throws Exception {
        tag = "t" + Long.toString(System.nanoTime(), 36);
        vhost = "kdmq-failover-" + tag;
        RabbitAdmin.createVhost(vhost);
        System.setProperty("mq.debug.queue.tag", tag);
        System.setProperty("mq.failover.enable", "true");
        System.setProperty("mq.failover.server",
                "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=" + vhost + "\nwebport=15672");
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_failover.xml");

        Channel ch = RabbitmqFactory.getConnection("mq.failover.server").createChannel();
        ch.queueDeclare("fo.fa." + tag, true, false, false, Collections.singletonMap("x-max-length", 1000000));
        ch.queueDeclare("fo.fb." + tag, true, false, false, Collections.singletonMap("x-max-length", 1000000));
        for (int i = 0; i < 3; i++) {
            Message m = new Message();
            m.setBody("stored" + i);
            m.setRequestContext(RequestContextCreator.createForMQ());
            m.setInnerId(System.nanoTime());
            m.setMessageTime();
            ch.basicPublish("", "fo.fb." + tag, new AMQP.BasicProperties.Builder().deliveryMode(2).build(),
                    MessageSerde.get().encode(m));
        }
        ch.close();
        // the management API samples every 5 s
        assertTrue(RabbitAdmin.await(() -> messages("fo.fa." + tag) == 0 && messages("fo.fb." + tag) == 3, 30));

        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @AfterClass
    public static void dropVhost() {
        RabbitAdmin.deleteVhost(vhost);
    }

    private static int messages(String queue) {
        JSONObject q = RabbitAdmin.queue(vhost, queue);
        Integer n = q == null ? null : q.getInteger("messages");
        return n == null ? -1 : n;
    }

    @Test
    public void storedMessagesMoveBackAndPublishingReturnsToPrimary() throws Exception {
        String fa = "fo.fa." + tag;
        String fb = "fo.fb." + tag;
        MessagePublisher pa = MQFactory.get().createSimplePublisher("fo", "fa");
        pa.publish("early");
        pa.close();
        // nothing stored for fa: publishing goes to the primary at once
        assertTrue(FailoverQueueManager.isMoveStatusSuccess(fa));
        assertNotNull(RecordingConsumer.await("early", 20));
        // fb holds messages on the failover MQ: not yet back on the primary
        MessagePublisher pb = MQFactory.get().createSimplePublisher("fo", "fb");
        assertFalse(FailoverQueueManager.isMoveStatusSuccess(fb));

        // the move task starts 30 s after the consumers and moves them to the primary's consumer
        Set<Object> stored = new HashSet<>();
        long end = System.currentTimeMillis() + 90_000;
        while (stored.size() < 3 && System.currentTimeMillis() < end) {
            RecordingConsumer.Received r = RecordingConsumer.RECEIVED.poll(1, java.util.concurrent.TimeUnit.SECONDS);
            if (r != null && String.valueOf(r.body).startsWith("stored")) {
                stored.add(r.body);
            }
        }
        assertEquals(3, stored.size());
        assertTrue(RabbitAdmin.await(() -> FailoverQueueManager.isMoveStatusSuccess(fb), 10));
        Channel ch = RabbitmqFactory.getConnection("mq.failover.server").createChannel();
        assertEquals(0, ch.messageCount(fb));
        ch.close();

        pb.publish("later");
        pb.close();
        assertNotNull(RecordingConsumer.await("later", 20));
    }
}
