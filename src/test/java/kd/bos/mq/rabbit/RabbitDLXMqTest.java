package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

import com.rabbitmq.client.Connection;

import kd.bos.mq.test.AbstractDLXMqTest;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RabbitVhost;

/** The dead-letter MQ is a virtual host of its own on the same RabbitMQ. */
public class RabbitDLXMqTest extends AbstractDLXMqTest {

    @ClassRule
    public static final RabbitVhost TARGET = new RabbitVhost("dlx");

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }

    /**
     * The consumer runs four threads, so dead letters go out together. The dead-letter MQ already has
     * the queue, declared without x-max-length.
     */
    @Override
    protected void configure() {
        super.configure();
        System.setProperty("mq.consumer.concurrency", "4");
        // Declared durable, not exclusive, not auto-delete and with no arguments, so the queue has
        // no x-max-length.
        try (Connection con = RabbitAdmin.connect(TARGET.getName(), "test-dlx-old")) {
            con.createChannel().queueDeclare(realQueue(), true, false, false, null);
        } catch (Exception e) {
            // A failed set-up fails the class instead of letting cases run against a missing
            // queue.
            throw new IllegalStateException(e);
        }
    }

    /** The queue found without x-max-length is declared again with one, and the dead letter reaches it. */
    @Test
    public void queueWithoutMaxLengthDeclaredAgain() throws Exception {
        publishAs(MOVED, "dlx-maxlen");
        assertEquals("dlx-maxlen", takeForwarded(realQueue(), 30));
        // The dead-letter path declared the queue again with an x-max-length of 1000000.
        assertEquals(1000000, RabbitAdmin.queue(TARGET.getName(), realQueue()).getJSONObject("arguments").getIntValue("x-max-length"));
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
