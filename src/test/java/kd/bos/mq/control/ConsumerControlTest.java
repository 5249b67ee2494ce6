package kd.bos.mq.control;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.GateConsumer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.util.ConfigurationUtil;

/**
 * J16 on RabbitMQ: settings changed at run time. The concurrency change comes while cq is idle (a
 * consumer does not restart while deliveries still run); the last test stops every consumer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsumerControlTest {

    private static String cq;

    @BeforeClass
    public static void start() {
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_control.xml");
        MQTestSupport.start(MQTestSupport.RABBIT);
        // The broker-side name of queue cq in region ctl, used as the key into
        // QueueManager.getConsumers() and in the management API lookups.
        cq = QueueManager.getRealQueueName("ctl", "cq");
    }

    /**
     * A fresh publisher per call, closed in finally so that a failed publish does not leave it
     * open.
     */
    private static void publish(String queue, String body) {
        MessagePublisher p = MQFactory.get().createSimplePublisher("ctl", queue);
        try {
            p.publish(body);
        } finally {
            p.close();
        }
    }

    @Test
    public void a_consumeTimeoutBoundsOnMessage() throws Exception {
        ConfigurationUtil.setProperty("mq.consumer.consume.timeout", "5000");
        ConfigurationUtil.setProperty("mq.consumer.consume.timeout.enable", "true");
        publish("wq", "timed");
        assertEquals("timed", GateConsumer.DONE.poll(20, TimeUnit.SECONDS));
        // With the flag on, GateConsumer sees a deadline carrying the configured 5000 ms.
        assertEquals(5000, GateConsumer.deadline.getTimeoutMillis());

        ConfigurationUtil.setProperty("mq.consumer.consume.timeout.enable", "false");
        publish("wq", "untimed");
        assertEquals("untimed", GateConsumer.DONE.poll(20, TimeUnit.SECONDS));
        // The same consumer now gets no deadline, so the enable flag is read for each message and
        // not once at start.
        assertNull(GateConsumer.deadline);
    }

    @Test
    public void c_forbiddenTenantIsHeldBack() throws Exception {
        ConfigurationUtil.setProperty("mq.consume.forbidden.tenantcodes", "other;blk");
        RequestContext rc = RequestContext.create(true);
        try {
            // The list holds lower-case "blk", so publishing as "BLK" checks that the match
            // ignores case.
            rc.setTenantCode("BLK");
            publish("cq", "blocked");
            rc.setTenantCode("fine");
            publish("cq", "allowed");
        } finally {
            // Clears the thread's context so later tests do not publish under this tenant.
            RequestContext.set(null);
        }
        RecordingConsumer.Received r = RecordingConsumer.RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(r);
        // The first delivery is "allowed", although "blocked" was published first, so the blocked
        // message is held back and not lost.
        assertEquals("allowed", r.body);

        ConfigurationUtil.setProperty("mq.consume.forbidden.tenantcodes", null);
        // Clearing the list releases the held message.
        assertNotNull(RecordingConsumer.await("blocked", 20));
    }

    @Test
    public void b_concurrencyChangeRestartsTheConsumer() throws Exception {
        Consumer consumer = (Consumer) QueueManager.getConsumers().get(cq);
        assertEquals(2, consumer.getConcurrency());
        // Two key forms are tried, region#queue here and region.queue below. Both must reach the
        // same consumer.
        ConfigurationUtil.setProperty("mq.consumer.concurrency.config", "ctl#cq=3");
        assertEquals(3, consumer.getConcurrency());
        assertTrue(consumer.isStarted());
        // Waits because the restart is asynchronous; prefetchOnBroker reads -1 while old and new
        // consumers coexist or none exists.
        assertTrue(TestKit.await(() -> prefetchOnBroker(cq) == 3, 20));

        ConfigurationUtil.setProperty("mq.consumer.concurrency.config", "ctl.cq=4");
        assertEquals(4, consumer.getConcurrency());
        assertTrue(TestKit.await(() -> prefetchOnBroker(cq) == 4, 20));
        publish("cq", "after-restart");
        assertNotNull(RecordingConsumer.await("after-restart", 20));
    }

    @Test
    public void d_registerOffStopsEveryConsumer() throws Exception {
        ConfigurationUtil.setProperty("mq.consumer.register", "false");
        for (Object c : QueueManager.getConsumers().values()) {
            assertFalse(((Consumer) c).isStarted());
        }
        // Turning registration off also leaves a status system property behind.
        assertNotNull(System.getProperty("mq.consumer.status"));
        MQGrayManager gm = MQGrayManager.get("ctl");
        assertTrue(TestKit.await(() -> gm.consumerCount("ctl", cq) == 0, 20));
        // a delivery of c_ still unacked when its channel closed is back in the queue
        long before = gm.messageCount("ctl", cq);
        publish("cq", "unconsumed");
        // The count grows by exactly one because nothing consumes cq any more.
        assertTrue(TestKit.await(() -> gm.messageCount("ctl", cq) == before + 1, 20));
    }

    /** prefetch of the broker's consumer on the queue, -1 while there is none. */
    private static int prefetchOnBroker(String queue) {
        JSONObject q = RabbitAdmin.queue("/", queue);
        JSONArray details = q == null ? null : q.getJSONArray("consumer_details");
        if (details == null || details.size() != 1) {
            return -1;
        }
        return details.getJSONObject(0).getIntValue("prefetch_count");
    }
}
