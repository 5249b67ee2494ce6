package kd.bos.mq.jms;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.test.ActiveMQServer;
import kd.bos.mq.test.RecordingConsumer;

/** type=tlq: queues of a region share one broker queue with selectors; delays go through the inner delay queues. */
public class JMSTlqTest extends JMSTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startAll("type=tlq\nbrokerUrl=" + ActiveMQServer.URL + "\nvhost=v1");
    }

    @AfterClass
    public static void stop() {
        stopAll();
    }

    @Override
    String delayQueue() {
        return "v1_delayRegion";
    }

    /** 12 s waits out the whole 10 s level, moves on to a shorter level, and arrives from there. */
    @Test
    public void delayLongerThanItsLevelHopsToAShorterLevel() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        long t0 = System.currentTimeMillis();
        p.publishDelay("later", 12);
        p.close();
        RecordingConsumer.Received r = RecordingConsumer.await("later", 45);
        assertNotNull(r);
        assertTrue("arrived after " + (r.time - t0) + " ms", r.time - t0 >= 12000);
    }
}
