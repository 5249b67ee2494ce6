package kd.bos.mq.test;

import java.io.IOException;

import org.junit.rules.ExternalResource;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import kd.bos.mq.support.MessageSerde;

/**
 * A virtual host of its own on the local RabbitMQ, made through the management API before the
 * test class and deleted after it (a @ClassRule): a second MQ on the shared broker, e.g. a
 * dead-letter or failover target that is not the primary one.
 */
public class RabbitVhost extends ExternalResource {

    private final String name;

    private Connection connection;

    public RabbitVhost(String prefix) {
        // The base-36 nanoTime suffix keeps vhosts from separate runs of the same prefix apart.
        this.name = prefix + "-" + Long.toString(System.nanoTime(), 36);
    }

    @Override
    protected void before() {
        RabbitAdmin.createVhost(name);
    }

    @Override
    protected void after() {
        try {
            // Close the test's own connection first, so the vhost is deleted with nothing of ours
            // still attached.
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (IOException e) {
            // the vhost goes anyway
        }
        RabbitAdmin.deleteVhost(name);
    }

    public String getName() {
        return name;
    }

    /** mq.server-style text for this virtual host. */
    public String serverText() {
        return MQTestSupport.rabbit(name);
    }

    /** The body of the next module message in the queue, or null when none came within the time. */
    public Object takeBody(String queue, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        Channel channel = connection().createChannel();
        try {
            while (System.currentTimeMillis() < end) {
                GetResponse r;
                try {
                    // autoAck true removes the message from the queue as soon as it is taken.
                    r = channel.basicGet(queue, true);
                } catch (IOException e) {
                    // the queue is not declared yet; a failed get closes the channel
                    channel = connection().createChannel();
                    r = null;
                }
                if (r != null) {
                    // The broker holds the module's encoded envelope, and only its body is
                    // returned.
                    return MessageSerde.get().decode(r.getBody()).getBody();
                }
                Thread.sleep(200);
            }
            return null;
        } finally {
            // A failed get may have left the channel closed already.
            if (channel.isOpen()) {
                channel.close();
            }
        }
    }

    private synchronized Connection connection() throws Exception {
        // The connection is opened lazily and reopened after it closes.
        if (connection == null || !connection.isOpen()) {
            connection = RabbitAdmin.connect(name, "test-" + name);
        }
        return connection;
    }
}
