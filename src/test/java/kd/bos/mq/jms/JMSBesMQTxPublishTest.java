/*
 * Runs the transaction publish jobs of AbstractTxPublishTest on besmq. This class only starts and
 * stops the broker; mqServer gives the module its configuration, including the JMX port.
 */
package kd.bos.mq.jms;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import kd.bos.mq.test.AbstractTxPublishTest;
import kd.bos.mq.test.ActiveMQServer;

public class JMSBesMQTxPublishTest extends AbstractTxPublishTest {

    private static ActiveMQServer broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = ActiveMQServer.start();
    }

    @AfterClass
    public static void stopBroker() {
        if (broker != null) {
            broker.stop();
        }
    }

    @Override
    protected String mqServer() {
        return ActiveMQServer.mqServer("besmq", "adminPort=" + ActiveMQServer.JMX_PORT);
    }
}
