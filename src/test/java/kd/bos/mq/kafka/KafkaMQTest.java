/*
 * Tests the kafka type on an embedded broker from KafkaServer, with a second broker for region bos
 * and an AdminClient on the main one to inspect topics. start sets mq.server.bos before the module
 * starts, so region bos runs on its own cluster. It then waits until the consumer of test/q1
 * fetches from every partition, so records published by later tests cannot be missed. Tests
 * publish through MQFactory and judge RecordingConsumer and BroadcastProbe receipts by body,
 * arrival time and redelivery flag. Real queue names become topic names through topicOf.
 */
package kd.bos.mq.kafka;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.init.MQService;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.KafkaServer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

public class KafkaMQTest {

    /**
     * The vhost is the prefix of every topic name, for example v1_1s_bos for a delay topic.
     */
    private static final String VHOST = "v1";

    private static KafkaServer kafka;
    private static KafkaServer bosKafka;
    private static MQService service;
    private static AdminClient admin;

    @BeforeClass
    public static void start() throws Exception {
        kafka = KafkaServer.start();
        Properties p = new Properties();
        p.put("bootstrap.servers", kafka.getBootstrap());
        // The admin client points at the main cluster, where the queue topics and the delay topics
        // are checked.
        admin = AdminClient.create(p);
        // region bos on a cluster of its own: delayed and retried records must still reach the
        // delay topics, which live on mq.server
        bosKafka = KafkaServer.start();
        // This property must be set before MQTestSupport.start so that the module reads it at
        // start.
        System.setProperty("mq.server.bos", bosKafka.mqServer(VHOST));
        service = MQTestSupport.start(kafka.mqServer(VHOST));
        // Waiting once here, rather than in each test, means that even the first test publishes to
        // a consumer already fetching from every partition.
        awaitFetching(topicOf("test.q1." + MQTestSupport.tag()));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each field is checked for null because start can fail part way and leave later fields
        // unset.
        if (admin != null) {
            admin.close();
        }
        if (kafka != null) {
            kafka.stop();
        }
        if (bosKafka != null) {
            bosKafka.stop();
        }
    }

    @Test
    public void startCreatesConsumerTopicAndDelayTopics() throws Exception {
        assertTrue(service.isStarted());
        String queue = "test.q1." + MQTestSupport.tag();
        Object consumer = QueueManager.getConsumers().get(queue);
        assertTrue(consumer instanceof KafkaConsumer);
        assertTrue(((KafkaConsumer) consumer).isStarted());
        // The queue topic must have 4 partitions. The describe call is bounded at 30 s, so a stuck
        // admin fails the test instead of hanging it.
        assertEquals(4, admin.describeTopics(Collections.singleton(topicOf(queue))).allTopicNames()
                .get(30, TimeUnit.SECONDS).get(topicOf(queue)).partitions().size());
        // this node won the KafkaDelayManagerElect election and made the delay topics
        Set<String> topics = admin.listTopics().names().get(30, TimeUnit.SECONDS);
        // Two of the delay levels, 1s and 2h, are checked; both carry the bos suffix.
        assertTrue(topics.contains(VHOST + "_1s_bos"));
        assertTrue(topics.contains(VHOST + "_2h_bos"));
    }

    @Test
    public void publishedObjectsReachConsumer() throws Exception {
        List<Object> sent = Arrays.asList("one", 2, new ArrayList<>(Arrays.asList("x", "y")));
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        for (Object o : sent) {
            p.publish(o);
        }
        p.close();
        // spread over the partitions, they may arrive in any order
        assertEquals("received", new HashSet<>(sent), RecordingConsumer.awaitAll(sent, 30).keySet());
    }

    @Test
    public void deniedMessageComesBackThroughRetryTopic() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("deny:again");
        p.close();
        RecordingConsumer.Received first = RecordingConsumer.await("deny:again", 30);
        assertNotNull(first);
        assertFalse(first.dup);
        // the first retry waits for delay level 3 (10 s)
        RecordingConsumer.Received again = RecordingConsumer.await("deny:again", 60);
        assertNotNull("denied message not redelivered", again);
        assertTrue(again.dup);
        // 9000 ms allows one second less than the 10 s level, for timing between the two receipts.
        assertTrue(again.time - first.time >= 9000);
    }

    @Test
    public void delayedMessageArrivesNoEarlierThanDelay() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        p.publishDelay("late", 5);
        // 7 s is no level: the record waits on level 5s, then hops to level 1s for the rest
        p.publishDelay("later", 7);
        p.close();
        // A single 60 s wait covers both messages; the 7 s one finishes last.
        Map<Object, RecordingConsumer.Received> got = RecordingConsumer.awaitAll(Arrays.asList("late", "later"), 60);
        assertNotNull("delayed message not delivered", got.get("late"));
        assertNotNull("delayed message not delivered", got.get("later"));
        assertTrue("arrived after " + (got.get("late").time - t0) + " ms", got.get("late").time - t0 >= 5000);
        assertTrue("arrived after " + (got.get("later").time - t0) + " ms", got.get("later").time - t0 >= 7000);
        // forwarded early, it would have been denied and come back through the retry topic
        assertFalse(got.get("late").dup);
        assertFalse(got.get("later").dup);
    }

    @Test
    public void broadcastContainSelfRunsHere() throws Exception {
        String tag = MQTestSupport.tag();
        // The broadcast topic joins the cluster name and the tag. The test waits until it is
        // fetched so that the broadcast is not sent before a consumer reads it.
        awaitFetching(topicOf("broadcast_queue_" + Instance.getClusterName() + tag));
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[] { "b1" });
        // poll returns null after 30 s, which then fails assertEquals.
        assertEquals("b1", BroadcastProbe.HITS.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void queueStartedAsAnotherOfItsAppStopsIsConsumed() throws Exception {
        DynamicQueueManager m = DynamicQueueManagerFactory.get("test");
        // a is the real queue name returned by add; its topic must be fetched before its consumer
        // is stopped.
        String a = m.add(RecordingConsumer.queueDef("dynA"), true);
        awaitFetching(topicOf(a));
        // one queue of the app stops and another starts: the app keeps as many topics as before
        ((Consumer) QueueManager.getConsumers().get(a)).$$stop();
        m.add(RecordingConsumer.queueDef("dynB"), true);
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "dynB");
        p.publish("kb1");
        p.close();
        assertNotNull("message of the new queue not consumed", RecordingConsumer.await("kb1", 60));
    }

    @Test
    public void broadcastAfterOneThatFailsStillRuns() throws Exception {
        String topic = topicOf("broadcast_queue_" + Instance.getClusterName() + MQTestSupport.tag());
        awaitFetching(topic);
        // a record that is no broadcast item: reading it throws
        kafka.send(topic, "no broadcast".getBytes());
        BroadcastService.broadcastMessageContainSelf(BroadcastProbe.class.getName(), "hit", new Object[] { "b2" });
        assertTrue(BroadcastProbe.await("b2", 30));
    }

    private static String topicOf(String realQueueName) {
        // For example, test.q1.x gives v1_test-q1-x: every dot becomes a hyphen, including any dot
        // in the vhost.
        return (VHOST + "_" + realQueueName).replace('.', '-');
    }

    /** Waits until a consumer in this JVM fetches from every partition of the topic (see KafkaServer.awaitFetching). */
    private static void awaitFetching(String topic) throws Exception {
        // Fails after 60 s without a consumer on every partition.
        assertTrue("no consumer fetches from every partition of " + topic, kafka.awaitFetching(topic, 60));
    }
}
