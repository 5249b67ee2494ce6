package kd.bos.mq.jms;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.test.ActiveMQServer;

/** type=tlq: queues of a region share one broker queue with selectors; delays go through the inner delay queues. */
public class JMSTlqTest extends JMSTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startAll(ActiveMQServer.mqServer("tlq"));
    }

    @AfterClass
    public static void stop() {
        stopAll();
    }

    @Override
    String delayQueue() {
        // For tlq the delay consumers listen on the inner delay region queue, under the "v1_"
        // vhost prefix.
        return "v1_delayRegion";
    }

    /** 8 s waits out the whole 5 s level, moves on to a shorter level with the time left, and arrives from there. */
    @Test
    public void delayLongerThanItsLevelHopsToAShorterLevel() throws Exception {
        // An 8 s delay with a 45 s wait, so the bound is 8000 ms.
        assertDelayedArrival("later", 8, 45);
    }
}
