/*
 * Holds the tests shared by the besmq and tlq subclasses, which differ only in their mq.server
 * text and in the queue their delay consumers use, given by delayQueue. startAll fills the static
 * broker and service that every test reads, so a subclass must call it in @BeforeClass before any
 * test runs. stopAll stops only the broker. Tests publish through MQFactory and check arrivals
 * through RecordingConsumer receipts, each of which carries its arrival time and a redelivery
 * flag.
 */
package kd.bos.mq.jms;

import static org.junit.Assert.*;

import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.WebsocketUtils;
import kd.bos.mq.init.MQService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.ActiveMQServer;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

/**
 * The jobs that take the same path for besmq and tlq, run on the broker of ActiveMQServer.
 * Subclasses start the broker and the module with their mq.server text (startAll, stopAll, which
 * the other JMS tests use too).
 */
public abstract class JMSTestBase {

    static ActiveMQServer broker;
    static MQService service;

    static void startAll(String mqServer) throws Exception {
        // The broker is started first so that it is already running when the module starts.
        broker = ActiveMQServer.start();
        service = MQTestSupport.start(mqServer);
    }

    static void stopAll() {
        if (broker != null) {
            broker.stop();
        }
    }

    /** Publishes the body to test/q1 delayed by the given seconds; it must arrive within wait seconds, and no earlier. */
    static void assertDelayedArrival(String body, int seconds, long wait) throws InterruptedException {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        // t0 is taken before publishDelay, so the measured time includes publishing. With a 5 s
        // delay, only an arrival at 5000 ms or later passes. The 1000L keeps seconds * 1000 in
        // long arithmetic, so a large delay cannot overflow int.
        long t0 = System.currentTimeMillis();
        p.publishDelay(body, seconds);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await(body, wait);
        assertNotNull(r);
        assertTrue("arrived after " + (r.time - t0) + " ms", r.time - t0 >= seconds * 1000L);
    }

    /** The broker queue the delay consumers that start with the first consumer listen on. */
    abstract String delayQueue();

    @Test
    public void startRunsTheConsumerAndTheDelayConsumers() throws Exception {
        assertTrue(service.isStarted());
        String realName = QueueManager.getRealQueueName("test", "q1");
        Consumer c = (Consumer) QueueManager.getConsumers().get(realName);
        assertNotNull(c);
        assertTrue(c.isStarted());
        // The vhost queue name is the broker queue the module's consumer reads. Exactly one
        // consumer must be on it.
        assertEquals(1, broker.consumerCount(JMSSessionFactory.getVHostQueueName("test", realName)));
        assertTrue(broker.consumerCount(delayQueue()) > 0);
    }

    @Test
    public void publishedObjectsReachTheConsumerAndDenyBringsOneBack() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", 7);
        byte[] bytes = {1, 2, 3};
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("plain");
        p.publish(map);
        p.publish(bytes);
        // The deny: body should be denied once, so the same message is delivered twice: first with
        // dup false, then with dup true.
        p.publish("deny:again");
        p.close();
        RecordingConsumer.Received first = RecordingConsumer.await("plain", 30);
        assertNotNull(first);
        assertNotNull(RecordingConsumer.await(map, 30));
        assertNotNull(RecordingConsumer.await(bytes, 30));
        RecordingConsumer.Received denied = RecordingConsumer.await("deny:again", 30);
        assertNotNull(denied);
        assertFalse(denied.dup);
        // A second await on the same body takes the later receipt, which is the redelivery.
        RecordingConsumer.Received again = RecordingConsumer.await("deny:again", 30);
        assertNotNull("a denied message comes back", again);
        assertTrue(again.dup);
    }

    @Test
    public void delayedMessageArrivesNoEarlierThanItsDelay() throws Exception {
        assertDelayedArrival("late", 5, 40);
    }

    /**
     * J10, and with it J9's broadcast containing this node: WebsocketUtils.broadcastMessage is
     * BroadcastService.broadcastMessageContainSelf.
     */
    @Test
    public void websocketSessionSendsAndReceivesAndBroadcastRunsHere() throws Exception {
        Session s = WebsocketUtils.getJMSSession();
        try {
            // nanoTime makes the queue name new on each run, so nothing left from an earlier run
            // can be received.
            Queue q = s.createQueue("ws_" + System.nanoTime());
            MessageConsumer c = s.createConsumer(q);
            MessageProducer pr = s.createProducer(q);
            BytesMessage m = s.createBytesMessage();
            m.writeBytes(new byte[]{4, 2});
            pr.send(m);
            // receive waits up to 30000 ms and returns null on timeout; the next assert turns that
            // into a failure.
            BytesMessage got = (BytesMessage) c.receive(30000);
            assertNotNull(got);
            assertArrayEquals(new byte[]{4, 2}, JMSMessageUtil.covertBytes(got));
        } finally {
            s.close();
        }
        // The probe is named by class and method "hit"; await then waits up to 30 s for the
        // argument "ws1" to be recorded.
        WebsocketUtils.broadcastMessage(BroadcastProbe.class.getName(), "hit", "ws1");
        assertTrue(BroadcastProbe.await("ws1", 30));
    }
}
