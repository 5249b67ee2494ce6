/*
 * Runs the shared JMS tests of JMSTestBase on the besmq type and adds one check that the besmq
 * admin lists test/q1 with its consumer. The broker's JMX port goes in as adminPort so that the
 * admin can read queue details from the broker.
 */
package kd.bos.mq.jms;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.monitor.vo.QueueInfo;
import kd.bos.mq.support.monitor.vo.QueuePanel;
import kd.bos.mq.test.ActiveMQServer;

/** type=besmq: delays go through the broker's dead-letter queue; the admin reads the broker over JMX. */
public class JMSBesMQTest extends JMSTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startAll(ActiveMQServer.mqServer("besmq", "adminPort=" + ActiveMQServer.JMX_PORT));
    }

    @AfterClass
    public static void stop() {
        stopAll();
    }

    @Override
    String delayQueue() {
        // The besmq delay consumers listen on the broker's dead-letter queue, so the inherited
        // start test counts consumers there.
        return ActiveMQServer.DLQ;
    }

    @Test
    public void adminListsTheQueue() throws Exception {
        String name = QueueManager.getRealQueueName("test", "q1");
        JMSInfo info = JMSSessionFactory.getJMSInfo("mq.server");
        // The lookup uses the real queue name, so exactly one queue must pass the filter, and its
        // single consumer is the one the module started in startAll.
        QueuePanel panel = JMSAdminFactory.getJMSAdminImpl("besmq").getQueueInfo(info, name);
        assertEquals(1, panel.getFilteredCount());
        QueueInfo q = panel.getQueueInfos().get(0);
        assertEquals(name, q.getName());
        assertEquals(1, q.getConsumers().size());
        assertNotNull(q.getConsumers().get(0).getConnectionInfo());
    }
}
