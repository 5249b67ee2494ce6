package kd.bos.mq.rabbit;

import org.junit.ClassRule;

import kd.bos.mq.test.AbstractDLXDefaultTest;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitVhost;

/** The dead-letter MQ is a virtual host of its own on the same RabbitMQ. */
public class RabbitDLXDefaultTest extends AbstractDLXDefaultTest {

    @ClassRule
    public static final RabbitVhost TARGET = new RabbitVhost("dlx");

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }

    @Override
    protected String dlxServer() {
        return TARGET.serverText();
    }

    @Override
    protected Object takeForwarded(String queue, long seconds) throws Exception {
        return TARGET.takeBody(queue, seconds);
    }
}
