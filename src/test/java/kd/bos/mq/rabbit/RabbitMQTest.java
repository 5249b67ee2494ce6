package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.demo.DemoConsumer;
import kd.bos.mq.init.MQService;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.LogCapture;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.RecordingConsumer.Received;
import kd.bos.mq.test.TestKit;
import kd.bos.util.ConfigurationUtil;

public class RabbitMQTest {

    /**
     * Attached before the service starts, so the check message consumed during start-up is
     * captured.
     */
    private static LogCapture demoLog;
    private static MQService service;

    /** A body that is neither a String nor bytes; it travels by Hessian. */
    public static class Bean implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        int count;

        Bean(String name, int count) {
            this.name = name;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Bean && Objects.equals(name, ((Bean) o).name) && count == ((Bean) o).count;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, count);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // the start-up connection check publishes "check connected" to demo/demo_queue; DemoConsumer logs it
        demoLog = LogCapture.attach(DemoConsumer.class);
        service = MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Queues exist only if the service started; otherwise there is nothing to delete.
        if (service != null) {
            RabbitAdmin.deleteQueues("demo.demo_queue." + MQTestSupport.tag(), "test.q1." + MQTestSupport.tag());
        }
    }

    /** J1: the queue XML is loaded, the connection check passes and both queues' consumers run on the broker. */
    @Test
    public void startRunsConsumers() throws Exception {
        assertTrue(service.isStarted());
        for (String queue : new String[] { "demo.demo_queue." + MQTestSupport.tag(), "test.q1." + MQTestSupport.tag() }) {
            Object consumer = QueueManager.getConsumers().get(queue);
            assertTrue(queue, consumer instanceof RabbitConsumer && ((RabbitConsumer) consumer).isStarted());
            // Exactly one consumer per queue on the broker, not one per start.
            assertEquals(queue, 1, RabbitAdmin.consumerCount(queue));
        }
        assertNotNull(QueueManager.get("test", "q1"));
        assertTrue("check connected not consumed", TestKit.await(() -> demoLog.messages().contains("check connected"), 30));
    }

    /** J3: a String, bytes and an object arrive as sent, in the publisher's request context. */
    @Test
    public void publishCarriesBodyAndContext() throws Exception {
        // The tenant and account set here must reach the consumer with each message.
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId("tenant7");
        rc.setAccountId("account7");
        // Includes 0 and -1, so bytes that are zero or negative must pass unchanged.
        byte[] bytes = { 1, 2, 3, 0, -1 };
        Bean bean = new Bean("bean7", 7);
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try {
            p.publish("text7");
            p.publish(bytes);
            // The cast selects the Object overload, so the bean goes as an object and not as text
            // or bytes.
            p.publish((Object) bean);
        } finally {
            p.close();
            // Clears the thread's context so later cases do not publish with tenant7/account7.
            RequestContext.set(null);
        }
        for (Object body : new Object[] { "text7", bytes, bean }) {
            Received r = RecordingConsumer.await(body, 30);
            assertNotNull("not received: " + body, r);
            assertEquals("account7", r.accountId);
            assertEquals("tenant7", r.tenantId);
        }
    }

    /**
     * J3 acker: with prefetch = concurrency = 1 a message is delivered only after the one before it was
     * settled, so the order of deliveries shows what ack, discard and deny did, and what the consumer
     * gets for throwing (discard) or returning without a verdict (ack).
     */
    @Test
    public void ackDenyDiscard() throws Exception {
        String queue = "test.q1." + MQTestSupport.tag();
        // Cleared so deliveries from earlier cases do not enter the sequence checked below.
        RecordingConsumer.RECEIVED.clear();
        // Attached before publishing, so the log entry for throw:z is captured.
        LogCapture errors = LogCapture.attach(ExceptionLogger.class);
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try {
            p.publish("acked");
            p.publish("discard:x");
            p.publish("deny:y");
            p.publish("throw:z");
            p.publish("silent:w");
            p.publish("end");
        } finally {
            p.close();
        }
        List<String> seen = new ArrayList<>();
        // One 30 s deadline covers the whole loop; each poll waits only for the time that is left.
        long until = System.currentTimeMillis() + 30000;
        // Stops on the first delivery of end, which the consumer settles last.
        while (!seen.contains("end/false") && System.currentTimeMillis() < until) {
            Received r = RecordingConsumer.RECEIVED.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (r != null) {
                seen.add(r.body + "/" + r.dup);
            }
        }
        // each delivered once, but the denied one comes back with isdup=true before the next message
        assertEquals("[acked/false, discard:x/false, deny:y/false, deny:y/true, throw:z/false, silent:w/false, end/false]",
                seen.toString());
        // Nothing is left on the queue: every message, the denied one included, was settled.
        assertEquals(0, RabbitAdmin.messageCount(queue));
        // the discarded message's cause is logged
        assertTrue(errors.thrown().stream().anyMatch(t -> "throw:z".equals(t.getMessage())));
    }

    /** J3: a confirmed publish goes out after another publisher of the same thread was closed. */
    @Test
    public void confirmedPublishAfterAnotherPublisherClosed() throws Exception {
        MessagePublisher first = MQFactory.get().createSimplePublisher("test", "q1");
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        // Closing first shuts the thread's shared channel, which p must not go on using for the
        // confirmed publish.
        first.close();
        Message m = new Message();
        m.setBody("confirmed");
        // $$publishConfirm takes encoded bytes, so the message and its MQ request context are
        // built and encoded here.
        m.setRequestContext(RequestContextCreator.createForMQ());
        try {
            p.$$publishConfirm(MessageSerde.get().encode(m));
        } finally {
            p.close();
        }
        assertNotNull(RecordingConsumer.await("confirmed", 30));
    }

    /**
     * J3 errors: an unconfigured queue is refused, and so are a partition key on a simple publisher and a
     * message over mq.message.payload.
     */
    @Test
    public void refusals() {
        try {
            MQFactory.get().createSimplePublisher("test", "nope");
            fail("unconfigured queue accepted");
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("queue not configured for test/nope"));
        }
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try {
            // A simple publisher must refuse a partition key.
            p.publish("x", "key");
            fail("partition key accepted");
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("can't publish message with partitionKey"));
        }
        // Lowers the body limit to 1000 bytes. The 2000 'x' characters below take at least 2000
        // bytes and so exceed it.
        ConfigurationUtil.setProperty("mq.message.payload", "1000");
        try {
            p.publish(new String(new char[2000]).replace('\0', 'x'));
            fail("overload accepted");
        } catch (KDException e) {
            // The limit error arrives as the cause of the KDException, not as its message.
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("message body overload,limit 1000 bytes"));
        } finally {
            // back to the default limit: the listener keeps the last value when the property is cleared
            ConfigurationUtil.setProperty("mq.message.payload", String.valueOf(25 * 1024 * 1024));
            System.clearProperty("mq.message.payload");
            p.close();
        }
    }
}
