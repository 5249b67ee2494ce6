/*
 * Holds the tests shared by every way of reaching the in-JVM MQ. A subclass's @BeforeClass calls
 * start(), and the same tests then check the consumer registry, a publish round trip and the
 * broadcast receive path on whatever module that call set up.
 */
package kd.bos.mq.fake;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.fake.mq.RabbitConsumerFake;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastItem;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.broadcast.MessageReceive;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

/**
 * Start, publish and broadcast on the in-JVM lightweight MQ. Subclasses start the module with
 * start(mqServer) on the way that leads there.
 */
public abstract class FakeMQTestBase {

    static void start(String mqServer) {
        MQTestSupport.start(mqServer);
        // Creates a request context on the calling thread after the module has started.
        RequestContext.create(true);
    }

    @Test
    public void startStartsFakeConsumer() {
        Object consumer = QueueManager.getConsumers().get(QueueManager.getRealQueueName("test", "q1"));
        // The registered consumer must be the fake one, not a RabbitMQ consumer, even when
        // mq.server names RabbitMQ.
        assertTrue(consumer instanceof RabbitConsumerFake);
        assertTrue(((RabbitConsumerFake) consumer).isStarted());
    }

    @Test
    public void publishReachesConsumer() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("fake-hello");
        p.close();
        assertNotNull(RecordingConsumer.await("fake-hello", 20));
    }

    @Test
    public void broadcastContainSelfRunsHere() throws Exception {
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[]{"fake-all"});
        assertTrue(BroadcastProbe.await("fake-all", 20));
    }

    /** A broadcast whose params hold a class the module never sends is refused when it is read. */
    @Test
    public void broadcastOfUnsentClassIsRefused() throws Exception {
        BroadcastItem item = new BroadcastItem();
        item.setClassName(BroadcastProbe.class.getName());
        item.setMethod("hit");
        item.setParams(new Object[]{new File("fake-file")});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The item is serialized by hand, bypassing BroadcastService, so only the receiving side's
        // check can refuse it.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(item);
        }
        // Reading must throw instead of invoking BroadcastProbe.hit with the File.
        assertThrows(RuntimeException.class, () -> MessageReceive.instance().onMessage(bytes.toByteArray()));
    }
}
