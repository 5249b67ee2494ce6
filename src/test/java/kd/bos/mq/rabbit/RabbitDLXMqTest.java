package kd.bos.mq.rabbit;

import org.junit.ClassRule;

import kd.bos.mq.test.AbstractDLXMqTest;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitVhost;

/** The dead-letter MQ is a virtual host of its own on the same RabbitMQ. */
public class RabbitDLXMqTest extends AbstractDLXMqTest {

    @ClassRule
    public static final RabbitVhost TARGET = new RabbitVhost("dlx");

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }

    /** The consumer runs four threads, so dead letters go out together. */
    @Override
    protected void configure() {
        super.configure();
        System.setProperty("mq.consumer.concurrency", "4");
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
