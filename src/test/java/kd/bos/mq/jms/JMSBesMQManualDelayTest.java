package kd.bos.mq.jms;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.test.ActiveMQServer;

/** type=besmq with enableManualDelay=true: delays take the inner delay queues, as on tlq, not the broker's dead-letter queue. */
public class JMSBesMQManualDelayTest {

    @BeforeClass
    public static void start() throws Exception {
        JMSTestBase.startAll(ActiveMQServer.mqServer("besmq", "enableManualDelay=true"));
    }

    @AfterClass
    public static void stop() {
        JMSTestBase.stopAll();
    }

    @Test
    public void delayedMessageArrives() throws Exception {
        // With a 5 s delay and a 40 s wait, arrival must come no earlier than 5000 ms after
        // publishing.
        JMSTestBase.assertDelayedArrival("late", 5, 40);
    }
}
