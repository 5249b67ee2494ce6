package kd.bos.mq.rocket;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.init.MQAppGroupListener;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.RocketServer;
import kd.bos.mq.test.TestKit;

/**
 * J12 on RocketMQ: this JVM starts as a gray node of app "grayapp" (group g1); "oldapp" runs here
 * in production.
 */
public class RocketGrayTest {

    private static RocketServer server;
    private static String tag;

    @BeforeClass
    public static void start() throws Exception {
        server = RocketServer.start();
        tag = MQTestSupport.tag();
        MQTestSupport.startGrayNode(server.mqServer("v1"), "kd.bos.mq.test.mq_rocket_gray.xml");
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void grayToProductionAndElimination() throws Exception {
        // The gray queue's real name carries the group g1; the standard one does not. The tag
        // keeps the names of each run apart.
        String gray = "rgray.gq.g1." + tag;
        String standard = "rgray.gq." + tag;
        String old = "rgray.eq." + tag;
        // As a gray node, only the gray queue has a consumer at first.
        assertTrue(QueueManager.getConsumers().containsKey(gray));
        assertFalse(QueueManager.getConsumers().containsKey(standard));

        MessagePublisher p = MQFactory.get().createSimplePublisher("rgray", "gq");
        p.publish("to-gray");
        assertNotNull(RecordingConsumer.await("to-gray", 30));

        new MQAppGroupListener().grayToProductionNode("grayapp", "g1");
        new MQAppGroupListener().productionToEliminateNode("oldapp", "g0");

        // the standard queue gets a consumer; the drained gray topic is deleted and its consumer stopped
        MQGrayManager gm = MQGrayManager.get("rgray");
        // Taken before the switch so the check below is on this same consumer object.
        Consumer grayConsumer = (Consumer) QueueManager.getConsumers().get(gray);
        assertTrue(TestKit.await(() -> QueueManager.getConsumers().containsKey(standard)
                && gm.consumerCount("rgray", standard) == 1, 40));
        // Waits longer, since the gray topic is deleted only once it has been drained.
        assertTrue(TestKit.await(() -> !server.hasTopic(topic(gray)) && !grayConsumer.isStarted(), 60));

        // the publisher made before the switch now sends to the standard queue
        p.publish("after-switch");
        assertNotNull(RecordingConsumer.await("after-switch", 30));
        p.close();

        // the eliminated app: its consumer stops, publishing fails
        Consumer oldConsumer = (Consumer) QueueManager.getConsumers().get(old);
        assertTrue(TestKit.await(() -> !oldConsumer.isStarted() && gm.consumerCount("rgray", old) == 0, 40));
        MQTestSupport.assertPublishRefusedAfterElimination("rgray", "eq");
    }

    private static String topic(String realQueueName) {
        // The broker topic is named from virtual host v1 and the real queue name.
        return ProducerFactory.getTopicAndGroupName("v1", realQueueName);
    }
}
