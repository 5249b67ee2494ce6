package kd.bos.mq.gray;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.init.MQAppGroupListener;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;

/**
 * J12 on RabbitMQ: this JVM starts as a gray node of app "grayapp" (group g1); "oldapp" runs here
 * in production.
 */
public class GrayUpgradeTest {

    private static String tag;

    @BeforeClass
    public static void start() {
        tag = MQTestSupport.tag();
        MQTestSupport.startGrayNode(MQTestSupport.RABBIT, "kd.bos.mq.test.mq_gray.xml");
    }

    @Test
    public void grayToProductionAndElimination() throws Exception {
        // The gray queue carries the group, g1, between the queue name and the tag.
        String gray = "gray.gq.g1." + tag;
        String standard = "gray.gq." + tag;
        String old = "gray.eq." + tag;
        assertTrue(QueueManager.getConsumers().containsKey(gray));
        // A gray node consumes only the gray queue.
        assertFalse(QueueManager.getConsumers().containsKey(standard));

        MessagePublisher p = MQFactory.get().createSimplePublisher("gray", "gq");
        p.publish("to-gray");
        assertNotNull(RecordingConsumer.await("to-gray", 20));
        assertNotNull(RabbitAdmin.queue("/", gray));

        new MQAppGroupListener().grayToProductionNode("grayapp", "g1");
        new MQAppGroupListener().productionToEliminateNode("oldapp", "g0");

        // the standard queue gets a consumer, the drained gray queue is deleted and its consumer stopped
        MQGrayManager gm = MQGrayManager.get("gray");
        // Taken before the switch, so its state can still be checked after it stops.
        Consumer grayConsumer = (Consumer) QueueManager.getConsumers().get(gray);
        assertTrue(TestKit.await(() -> QueueManager.getConsumers().containsKey(standard)
                && gm.consumerCount("gray", standard) == 1, 30));
        // The gray queue is deleted only once it is drained, hence the longer wait.
        assertTrue(TestKit.await(() -> RabbitAdmin.queue("/", gray) == null && !grayConsumer.isStarted(), 40));

        // a confirmed publish on the publisher made before the switch goes where publish goes
        Message m = new Message();
        m.setBody("confirmed-after-switch");
        m.setRequestContext(RequestContextCreator.createForMQ());
        // $$publishConfirm takes encoded bytes, so the envelope is built by hand.
        p.$$publishConfirm(MessageSerde.get().encode(m));
        assertNotNull(RecordingConsumer.await("confirmed-after-switch", 20));

        // the publisher made before the switch and a new one both publish to the standard queue
        p.publish("after-switch");
        assertNotNull(RecordingConsumer.await("after-switch", 20));
        p.close();
        MessagePublisher p2 = MQFactory.get().createSimplePublisher("gray", "gq");
        p2.publish("new-publisher");
        assertNotNull(RecordingConsumer.await("new-publisher", 20));
        p2.close();
        // Nothing is left behind in the standard queue.
        assertTrue(TestKit.await(() -> gm.messageCount("gray", standard) == 0, 10));

        // the eliminated app: publishing fails, its consumer stops
        Consumer oldConsumer = (Consumer) QueueManager.getConsumers().get(old);
        assertTrue(TestKit.await(() -> !oldConsumer.isStarted() && gm.consumerCount("gray", old) == 0, 30));
        MQTestSupport.assertPublishRefusedAfterElimination("gray", "eq");
    }
}
