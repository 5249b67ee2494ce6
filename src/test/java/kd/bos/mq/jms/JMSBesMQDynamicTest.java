/*
 * Starts the JMS test broker as type besmq with an admin port, on a node that deploys app1 and
 * app2 but allows broadcasts only to app1. One test adds a dynamic queue, consumes through it and
 * deletes it on the broker; the other checks which app broadcasts are accepted. stop() shuts the
 * broker down after both.
 */
package kd.bos.mq.jms;

import static org.junit.Assert.*;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.mq.test.ActiveMQServer;
import kd.bos.mq.test.BroadcastProbe;
import kd.bos.mq.test.RecordingConsumer;

/**
 * type=besmq on a node deploying app1 and app2 of an app-split cluster: dynamic queues are deleted
 * on the broker through the admin, and a broadcast to one app goes through that app's topic.
 */
public class JMSBesMQDynamicTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "app1,app2");
        // Only app1 is listed, which makes the app2 broadcast below fail.
        System.setProperty("broadcast.support.appids", "app1");
        JMSTestBase.startAll(ActiveMQServer.mqServer("besmq", "adminPort=" + ActiveMQServer.JMX_PORT));
    }

    @AfterClass
    public static void stop() {
        JMSTestBase.stopAll();
    }

    @Test
    public void dynamicQueueIsAddedWithItsConsumerAndDeletedOnTheBroker() throws Exception {
        QueueDef def = RecordingConsumer.queueDef("dyn1");

        DynamicQueueManager m = DynamicQueueManagerFactory.get("test");
        // add returns the module's real queue name, and the broker stores it with a "v1_" prefix.
        String real = m.add(def, true);
        assertEquals(QueueManager.getRealQueueName("test", "dyn1"), real);
        String onBroker = "v1_" + real;
        assertEquals(1, JMSTestBase.broker.consumerCount(onBroker));
        // the admin finds the queue under its broker name (as the gray upgrade asks it)
        assertEquals(1, MQGrayManager.get("test").consumerCount("test", real));

        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "dyn1");
        p.publish("d1");
        p.close();
        assertNotNull(RecordingConsumer.await("d1", 30));

        // Deleting must also remove the queue from the broker, not only from the module.
        assertTrue(m.deleteQueue("dyn1"));
        assertFalse(JMSTestBase.broker.hasQueue(onBroker));
    }

    @Test
    public void broadcastToAnAppRunsOnItsNodesAndAnUnsupportedAppIsRefused() throws Exception {
        BroadcastService.broadcastMessageContainSelfWithApp("app1", BroadcastProbe.class.getName(), "hit", new Object[]{"jms-app1"});
        assertTrue(BroadcastProbe.await("jms-app1", 30));
        try {
            // app2 is deployed here but not a broadcast app, so the call must throw KDException.
            BroadcastService.broadcastMessageContainSelfWithApp("app2", BroadcastProbe.class.getName(), "hit", new Object[]{"jms-app2"});
            fail("app2 is not a broadcast app");
        } catch (KDException expected) {
        }
    }
}
