/*
 * Tests the pigeon type, where each published message is a row of t_pigeon_queue_message whose
 * fstatus and freconsume_time record the consumer's verdict. start boots the module with vhost v1
 * and creates a request context. Tests publish through MQFactory, read receipts from
 * RecordingConsumer and check rows by message id with the status, reconsumeTime and awaitStatus
 * helpers. Other tests drive PigeonQueueManager's queue-name cache directly, or send broadcasts
 * with and without an app to BroadcastProbe.
 */
package kd.bos.mq.pigeon;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

/** Type pigeon: messages are rows of the H2 store, delivered by the stand-in dispatcher. */
public class PigeonMQTest {

    @BeforeClass
    public static void start() {
        // The module configuration is given as key=value lines.
        MQTestSupport.start("type=pigeon\nvhost=v1");
        // publishing runs in a request, as on the platform
        RequestContext.create(true);
    }

    @Test
    public void startStartsPigeonConsumer() {
        String realName = QueueManager.getRealQueueName("test", "q1");
        Object consumer = QueueManager.getConsumers().get(realName);
        assertTrue(consumer instanceof PigeonConsumer);
        assertTrue(((PigeonConsumer) consumer).isStarted());
        assertNotNull(PigeonConsumerManager.getConcurrency(realName));
    }

    @Test
    public void publishedObjectsReachConsumerAndRowsFollowTheVerdict() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("p1");
        p.publish(new HashSet<>(Arrays.asList("a", "b")));
        p.publish("deny:p2");
        p.publish("discard:p3");
        p.close();

        Set<Object> bodies = new HashSet<>();
        String acked = null, denied = null, discarded = null;
        RecordingConsumer.Received redelivered = null;
        // The loop ends once the redelivered deny:p2 is seen or 30 s pass. Polling 1 s at a time
        // lets it check the deadline often.
        long end = System.currentTimeMillis() + 30000;
        while (redelivered == null && System.currentTimeMillis() < end) {
            RecordingConsumer.Received r = RecordingConsumer.RECEIVED.poll(1, TimeUnit.SECONDS);
            if (r == null) {
                continue;
            }
            // Only the dup receipt of deny:p2 counts as the redelivery. It skips the checks below,
            // so denied keeps the id of the first delivery.
            if ("deny:p2".equals(r.body) && r.dup) {
                redelivered = r;
                continue;
            }
            bodies.add(r.body);
            if ("p1".equals(r.body)) {
                acked = r.messageId;
            } else if ("deny:p2".equals(r.body)) {
                denied = r.messageId;
                // the deny is written after onMessage returns; the row waits for its retry time
                assertEquals("RETRY", awaitStatus(denied, "RETRY"));
                // After one deny, the row's reconsume count is 1.
                assertEquals(1, reconsumeTime(denied));
            } else if ("discard:p3".equals(r.body)) {
                // A discard: body should leave its row in DISCARD status, which is checked after
                // the loop.
                discarded = r.messageId;
            }
        }
        assertTrue(bodies.contains(new HashSet<>(Arrays.asList("a", "b"))));
        assertEquals("SUCCESS", awaitStatus(acked, "SUCCESS"));
        assertEquals("DISCARD", awaitStatus(discarded, "DISCARD"));
        assertNotNull("denied message delivered again", redelivered);
        // The same message id shows that the retry reused the row and did not store a new one.
        assertEquals(denied, redelivered.messageId);
        // Once the redelivery is acked, the denied row ends as SUCCESS.
        assertEquals("SUCCESS", awaitStatus(denied, "SUCCESS"));
    }

    @Test
    public void delayedMessageNotDeliveredBeforeItsTime() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        p.publishDelay("later", 5);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("later", 30);
        assertNotNull(r);
        // Time is measured from before publishDelay, so at least 5 s must pass; an arrival at 4990
        // ms fails.
        assertTrue("delivered after " + (r.time - t0) + " ms", r.time - t0 >= 5000);
    }

    /**
     * A row handed in already due though its message is not (as the failover drain-back does) is
     * stored again for its start time, untouched, and the early copy closed: not denied and retried.
     */
    @Test
    public void earlyRowIsRescheduledWithItsMessage() throws Exception {
        Message m = new Message();
        m.setBody("early");
        m.setMessageTime();
        m.setRequestContext(RequestContextCreator.createForMQ());
        // The start time three seconds ahead travels inside the encoded message handed to
        // $$publishConfirm. The asserts check that delivery waits for it and is not flagged dup.
        long due = System.currentTimeMillis() + 3000;
        m.setStartDeliverTime(due);
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.$$publishConfirm(MessageSerde.get().encode(m));
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("early", 30);
        assertNotNull(r);
        // Delivery must come no earlier than the start time carried in the message.
        assertTrue(r.time >= due);
        assertFalse("delivered as a retry", r.dup);
    }

    @Test
    public void queueLeftByItsLastInstanceIsRemovedFromTheListeners() {
        Set<String> removed = new HashSet<>();
        // The listener is registered under a key and removed in finally, so it cannot see other
        // tests' changes.
        PigeonQueueManager.registerQueueNameListener("test-remove", new PigeonQueueManager.QueueNameCachedListener() {
            public void cacheQueueName(String queueName) {
            }

            public void removeQueueName(String queueName) {
                removed.add(queueName);
            }
        });
        try {
            ServiceInfo a = new ServiceInfo("node-a");
            // node-a caches qa and qab, node-b only qab. Removing node-a drops qa, which no node
            // still holds, while qab stays for node-b, so removed must be exactly {qa}.
            PigeonQueueManager.cacheQueueNameSet(a, new HashSet<>(Arrays.asList("qa", "qab")));
            PigeonQueueManager.cacheQueueNameSet(new ServiceInfo("node-b"), new HashSet<>(Arrays.asList("qab")));
            PigeonQueueManager.removeQueueNameSet(a);
            assertEquals(new HashSet<>(Arrays.asList("qa")), removed);
        } finally {
            PigeonQueueManager.removeQueueNameListener("test-remove");
        }
    }

    /**
     * Without an app, a broadcast goes to every node, this one too, on an app-split cluster as well;
     * one given a null app holds up no other message.
     */
    @Test
    public void broadcastContainSelfRunsHere() throws Exception {
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[]{"pigeon-all"});
        assertTrue(BroadcastProbe.await("pigeon-all", 20));
        // These properties put this node on an app-split cluster holding app bos. They are cleared
        // in finally so that later tests see the plain setup.
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "bos");
        try {
            BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[]{"pigeon-split"});
            assertTrue(BroadcastProbe.await("pigeon-split", 20));
            BroadcastService.broadcastMessageContainSelfWithApp(null, BroadcastProbe.class.getName(), "hit", new Object[]{"pigeon-null"});
            BroadcastService.broadcastMessageContainSelfWithApp("bos", BroadcastProbe.class.getName(), "hit", new Object[]{"pigeon-bos"});
            BroadcastService.broadcastMessageContainSelfWithApp("bos", BroadcastProbe.class.getName(), "hit", new Object[]{"pigeon-bos2"});
            // two batches may run on two pool threads, in either order
            Set<String> hits = new HashSet<>();
            Set<String> bos = new HashSet<>(Arrays.asList("pigeon-bos", "pigeon-bos2"));
            // poll feeds each hit to the predicate, which collects it and stops once both bos
            // bodies are in, or after 20 s. pigeon-null need not arrive; what matters is that it
            // does not hold up the bos broadcasts.
            TestKit.poll(BroadcastProbe.HITS, v -> hits.add(v) && hits.containsAll(bos), 20);
            assertTrue(hits.toString(), hits.containsAll(bos));
        } finally {
            System.clearProperty("appSplit");
            System.clearProperty("appIds");
        }
    }

    private static String status(String id) {
        // Returns null when no row has that id. Long.parseLong throws NumberFormatException for an
        // id that is not numeric.
        return DB.query(DBRoute.base, "select fstatus from t_pigeon_queue_message where fid = ?",
                new Object[]{Long.parseLong(id)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static int reconsumeTime(String id) {
        return DB.query(DBRoute.base, "select freconsume_time from t_pigeon_queue_message where fid = ?",
                new Object[]{Long.parseLong(id)}, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static String awaitStatus(String id, String expected) throws Exception {
        assertNotNull(id);
        // A null id fails at once. The result of await is ignored; status is read again and
        // returned, so the caller's assertEquals shows the actual status after a timeout.
        TestKit.await(() -> expected.equals(status(id)), 10);
        return status(id);
    }
}
