// Stand-in for the platform's RabbitMQ connection factory. A server key names a System property whose value is
// java.util.Properties text: host, port (default 5672), user, password (passed through Encrypters.decode), vhost.
// One open amqp-client Connection is kept per key; a closed one is replaced by a new one on the next call.
package kd.bos.rabbitmq;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.encrypt.Encrypters;
import kd.bos.mq.rabbit.ChannelFactory;

public class RabbitmqFactory {

    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static Connection getConnectionByRegion(String region) throws IOException {
        return getConnection(getRegionServerKey(region));
    }

    // The module's own rule (ChannelFactory): "mq.server.<region>" when that property is set, else "mq.server".
    public static String getRegionServerKey(String region) {
        return ChannelFactory.getRegionServerKey(region);
    }

    public static Connection getConnection(String serverKey) throws IOException {
        Connection con = CONNECTIONS.get(serverKey);
        if (con != null && con.isOpen()) {
            return con;
        }
        synchronized (CONNECTIONS) {
            con = CONNECTIONS.get(serverKey);
            if (con == null || !con.isOpen()) {
                con = newConnection(serverKey);
                CONNECTIONS.put(serverKey, con);
            }
            return con;
        }
    }

    private static Connection newConnection(String serverKey) throws IOException {
        String text = System.getProperty(serverKey);
        if (text == null) {
            throw new IllegalStateException("rabbitmq server not configured: " + serverKey);
        }
        Properties prop = new Properties();
        prop.load(new StringReader(text));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(required(prop, "host", serverKey));
        factory.setPort(Integer.parseInt(prop.getProperty("port", "5672").trim()));
        factory.setVirtualHost(required(prop, "vhost", serverKey));
        String user = prop.getProperty("user");
        if (user != null) {
            factory.setUsername(user);
        }
        String password = prop.getProperty("password");
        if (password != null) {
            factory.setPassword(Encrypters.decode(password));
        }
        try {
            return factory.newConnection(serverKey);
        } catch (TimeoutException e) {
            throw new IOException("timeout connecting to rabbitmq " + serverKey, e);
        }
    }

    private static String required(Properties prop, String name, String serverKey) {
        String value = prop.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(name + " can't be empty in " + serverKey);
        }
        return value.trim();
    }
}
