package kd.bos.mq.jms;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.WebsocketUtils;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.init.MQService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.ActiveMQServer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

/**
 * The jobs that take the same path for besmq and tlq, run on the broker of ActiveMQServer.
 * Subclasses start the broker and the module with their mq.server text.
 */
public abstract class JMSTestBase {

    static final BlockingQueue<String> HITS = new LinkedBlockingQueue<>();

    static ActiveMQServer broker;
    static MQService service;

    /** The target of the broadcasts. */
    public static void hit(String s) {
        HITS.add(s);
    }

    static void startAll(String mqServer) throws Exception {
        broker = ActiveMQServer.start();
        service = MQTestSupport.start(mqServer);
    }

    static void stopAll() {
        if (broker != null) {
            broker.stop();
        }
    }

    static String awaitHit(String s, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            String h = HITS.poll(left, TimeUnit.MILLISECONDS);
            if (s.equals(h)) {
                return h;
            }
        }
        return null;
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
        p.publish("deny:again");
        p.close();
        RecordingConsumer.Received first = RecordingConsumer.await("plain", 30);
        assertNotNull(first);
        assertNotNull(RecordingConsumer.await(map, 30));
        assertNotNull(RecordingConsumer.await(bytes, 30));
        RecordingConsumer.Received denied = RecordingConsumer.await("deny:again", 30);
        assertNotNull(denied);
        assertFalse(denied.dup);
        RecordingConsumer.Received again = RecordingConsumer.await("deny:again", 30);
        assertNotNull("a denied message comes back", again);
        assertTrue(again.dup);
    }

    @Test
    public void delayedMessageArrivesNoEarlierThanItsDelay() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        p.publishDelay("late", 5);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("late", 40);
        assertNotNull(r);
        assertTrue("arrived after " + (r.time - t0) + " ms", r.time - t0 >= 5000);
    }

    @Test
    public void broadcastContainingSelfRunsHere() throws Exception {
        BroadcastService.broadcastMessageContainSelf(JMSTestBase.class.getName(), "hit", new Object[]{"b1"});
        assertNotNull(awaitHit("b1", 30));
    }

    @Test
    public void websocketSessionSendsAndReceivesAndBroadcastRunsHere() throws Exception {
        Session s = WebsocketUtils.getJMSSession();
        try {
            Queue q = s.createQueue("ws_" + System.nanoTime());
            MessageConsumer c = s.createConsumer(q);
            MessageProducer pr = s.createProducer(q);
            BytesMessage m = s.createBytesMessage();
            m.writeBytes(new byte[]{4, 2});
            pr.send(m);
            BytesMessage got = (BytesMessage) c.receive(30000);
            assertNotNull(got);
            assertArrayEquals(new byte[]{4, 2}, JMSMessageUtil.covertBytes(got));
        } finally {
            s.close();
        }
        WebsocketUtils.broadcastMessage(JMSTestBase.class.getName(), "hit", "ws1");
        assertNotNull(awaitHit("ws1", 30));
    }
}
