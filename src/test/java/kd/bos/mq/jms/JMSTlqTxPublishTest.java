package kd.bos.mq.jms;

import kd.bos.mq.test.ActiveMQServer;

/** The transaction jobs on type=tlq, whose consumers select on the tag property of what is sent. */
public class JMSTlqTxPublishTest extends JMSBesMQTxPublishTest {

    @Override
    protected String mqServer() {
        // Same broker and jobs as the besmq class; only the type changes, and no adminPort is
        // passed.
        return ActiveMQServer.mqServer("tlq");
    }
}
