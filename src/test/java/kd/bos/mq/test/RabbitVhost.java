package kd.bos.mq.test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import kd.bos.mq.support.MessageSerde;

/**
 * A virtual host of its own on the local RabbitMQ (127.0.0.1:5672, management on 15672, guest/guest),
 * made through the management API and deleted by close(): a second MQ on the shared broker, e.g. a
 * dead-letter target that is not the primary one.
 */
public class RabbitVhost implements AutoCloseable {

    private static final String API = "http://127.0.0.1:15672/api/";

    private final String name;

    private Connection connection;

    private RabbitVhost(String name) {
        this.name = name;
    }

    public static RabbitVhost create(String prefix) throws IOException {
        RabbitVhost vhost = new RabbitVhost(prefix + "-" + Long.toString(System.nanoTime(), 36));
        call("PUT", "vhosts/" + vhost.encoded(), null);
        call("PUT", "permissions/" + vhost.encoded() + "/guest", "{\"configure\":\".*\",\"write\":\".*\",\"read\":\".*\"}");
        return vhost;
    }

    /** mq.server-style text for this virtual host. */
    public String serverText() {
        return "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=" + name + "\nwebport=15672";
    }

    /** The body of the next module message in the queue, or null when none came within the time. */
    public Object takeBody(String queue, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        Channel channel = connection().createChannel();
        try {
            while (System.currentTimeMillis() < end) {
                GetResponse r;
                try {
                    r = channel.basicGet(queue, true);
                } catch (IOException e) {
                    // the queue is not declared yet; a failed get closes the channel
                    channel = connection().createChannel();
                    r = null;
                }
                if (r != null) {
                    return MessageSerde.get().decode(r.getBody()).getBody();
                }
                Thread.sleep(200);
            }
            return null;
        } finally {
            if (channel.isOpen()) {
                channel.close();
            }
        }
    }

    private synchronized Connection connection() throws Exception {
        if (connection == null || !connection.isOpen()) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost("127.0.0.1");
            factory.setPort(5672);
            factory.setUsername("guest");
            factory.setPassword("guest");
            factory.setVirtualHost(name);
            connection = factory.newConnection("test-" + name);
        }
        return connection;
    }

    @Override
    public void close() throws IOException {
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
        call("DELETE", "vhosts/" + encoded(), null);
    }

    private String encoded() throws IOException {
        return URLEncoder.encode(name, "UTF-8");
    }

    private static void call(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        c.disconnect();
        if (code / 100 != 2) {
            throw new IOException(method + " " + path + ": HTTP " + code);
        }
    }
}
