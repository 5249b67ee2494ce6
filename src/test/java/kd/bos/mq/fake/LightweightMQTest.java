package kd.bos.mq.fake;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.fake.mq.RabbitConsumerFake;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

/**
 * A lightweight deployment runs on the in-JVM MQ whatever mq.server names; here a RabbitMQ
 * server that is not there, so any use of it would fail.
 */
public class LightweightMQTest {

    @BeforeClass
    public static void start() {
        System.setProperty("lightWeightDeploy", "true");
        MQTestSupport.start("type=rabbitmq\nhost=127.0.0.1\nport=1\nuser=guest\npassword=guest\nvhost=/");
        RequestContext.create(true);
    }

    @Test
    public void startStartsFakeConsumer() {
        Object consumer = QueueManager.getConsumers().get(QueueManager.getRealQueueName("test", "q1"));
        assertTrue(consumer instanceof RabbitConsumerFake);
        assertTrue(((RabbitConsumerFake) consumer).isStarted());
    }

    @Test
    public void publishReachesConsumer() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("light-hello");
        p.close();
        assertNotNull(RecordingConsumer.await("light-hello", 20));
    }

    @Test
    public void broadcastContainSelfRunsHere() throws Exception {
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[]{"light-all"});
        assertTrue(BroadcastProbe.await("light-all", 20));
    }
}
