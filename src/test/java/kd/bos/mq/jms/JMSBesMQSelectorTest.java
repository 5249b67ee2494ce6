package kd.bos.mq.jms;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.test.ActiveMQServer;

/** type=besmq with enableSelector=true: the queues of a region share one broker queue, and a delayed message coming back from the dead-letter queue must still match its queue's selector. */
public class JMSBesMQSelectorTest {

    @BeforeClass
    public static void start() throws Exception {
        JMSTestBase.startAll(ActiveMQServer.mqServer("besmq", "enableSelector=true"));
    }

    @AfterClass
    public static void stop() {
        JMSTestBase.stopAll();
    }

    @Test
    public void delayedMessageArrives() throws Exception {
        // The delayed message comes back from the dead-letter queue to the shared region queue. It
        // must match q1's selector to reach this consumer at least 5000 ms later.
        JMSTestBase.assertDelayedArrival("late", 5, 40);
    }
}
