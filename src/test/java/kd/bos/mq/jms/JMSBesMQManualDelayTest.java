package kd.bos.mq.jms;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.test.ActiveMQServer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

/** type=besmq with enableManualDelay=true: delays take the inner delay queues, as on tlq, not the broker's dead-letter queue. */
public class JMSBesMQManualDelayTest {

    static ActiveMQServer broker;

    @BeforeClass
    public static void start() throws Exception {
        broker = ActiveMQServer.start();
        MQTestSupport.start("type=besmq\nbrokerUrl=" + ActiveMQServer.URL + "\nvhost=v1\nenableManualDelay=true");
    }

    @AfterClass
    public static void stop() {
        if (broker != null) {
            broker.stop();
        }
    }

    @Test
    public void delayedMessageArrives() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        p.publishDelay("late", 5);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("late", 40);
        assertNotNull(r);
        assertTrue("arrived after " + (r.time - t0) + " ms", r.time - t0 >= 5000);
    }
}
