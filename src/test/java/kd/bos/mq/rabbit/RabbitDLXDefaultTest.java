package kd.bos.mq.rabbit;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import kd.bos.mq.test.AbstractDLXDefaultTest;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitVhost;

/** The dead-letter MQ is a virtual host of its own on the same RabbitMQ. */
public class RabbitDLXDefaultTest extends AbstractDLXDefaultTest {

    private static RabbitVhost target;

    @BeforeClass
    public static void createTarget() throws Exception {
        target = RabbitVhost.create("dlx");
    }

    @AfterClass
    public static void dropTarget() throws Exception {
        if (target != null) {
            target.close();
        }
    }

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }

    @Override
    protected String dlxServer() {
        return target.serverText();
    }

    @Override
    protected Object takeForwarded(String queue, long seconds) throws Exception {
        return target.takeBody(queue, seconds);
    }
}
