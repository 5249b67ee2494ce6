package kd.bos.mq.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeoutException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * The shared RabbitMQ (127.0.0.1, guest): its management API (port 15672) and connections of a
 * test's own (port 5672), for what a test must see or arrange on the broker.
 */
public class RabbitAdmin {

    private static final String BASE = "http://127.0.0.1:15672/api/";

    /**
     * One admin connection is kept for the JVM. broker() reopens it when it is closed.
     */
    private static Connection broker;

    /** The queue's JSON on a vhost, or null when it does not exist. */
    public static JSONObject queue(String vhost, String queue) {
        String body = call("GET", "queues/" + enc(vhost) + "/" + enc(queue), null);
        // call returns null on a 404, so a missing queue gives null.
        return body == null ? null : JSON.parseObject(body);
    }

    public static void createVhost(String vhost) {
        call("PUT", "vhosts/" + enc(vhost), "{}");
        // A new vhost grants nobody access. Without this grant, guest could not connect to it.
        call("PUT", "permissions/" + enc(vhost) + "/guest", "{\"configure\":\".*\",\"write\":\".*\",\"read\":\".*\"}");
    }

    public static void deleteVhost(String vhost) {
        call("DELETE", "vhosts/" + enc(vhost), null);
    }

    /**
     * Closes, through the broker, the connections that carry consumers of the given instance id
     * (the module tags each consumer with kd-instanceId), so only this JVM's own are touched.
     */
    public static int closeConnectionsOf(String instanceId) {
        // Consumers are listed across every vhost.
        JSONArray consumers = JSON.parseArray(call("GET", "consumers", null));
        // A set, because one connection can carry several consumers and each connection must be
        // closed only once.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < consumers.size(); i++) {
            JSONObject c = consumers.getJSONObject(i);
            // the API renders empty arguments, and the details of a channel that is going, as []
            Object args = c.get("arguments");
            Object channel = c.get("channel_details");
            // The instanceof checks skip entries rendered as [], which have no fields to read.
            if (args instanceof JSONObject && channel instanceof JSONObject
                    && instanceId.equals(((JSONObject) args).getString("kd-instanceId"))) {
                names.add(((JSONObject) channel).getString("connection_name"));
            }
        }
        for (String name : names) {
            call("DELETE", "connections/" + enc(name), null);
        }
        // The count is of connections closed, not of consumers.
        return names.size();
    }

    /** A connection of the test's own to a virtual host, named so in the broker's lists. */
    public static Connection connect(String vhost, String name) throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(5672);
        factory.setUsername("guest");
        factory.setPassword("guest");
        factory.setVirtualHost(vhost);
        return factory.newConnection(name);
    }

    /** Removes this run's own queues from the shared broker's virtual host "/". */
    public static void deleteQueues(String... queues) throws IOException, TimeoutException {
        try (Channel ch = broker().createChannel()) {
            for (String q : queues) {
                ch.queueDelete(q);
            }
        }
    }

    /** The consumers of a queue on "/", as the broker counts them now. */
    public static long consumerCount(String queue) throws IOException, TimeoutException {
        try (Channel ch = broker().createChannel()) {
            return ch.consumerCount(queue);
        }
    }

    /** The ready messages of a queue on "/", as the broker counts them now. */
    public static long messageCount(String queue) throws IOException, TimeoutException {
        try (Channel ch = broker().createChannel()) {
            // A passive declare fails if the queue does not exist. The count covers only ready
            // messages, not unacked ones.
            return ch.queueDeclarePassive(queue).getMessageCount();
        }
    }

    /** This JVM's own connection to "/", opened on first use. */
    private static synchronized Connection broker() throws IOException, TimeoutException {
        if (broker == null || !broker.isOpen()) {
            broker = connect("/", "test-admin");
        }
        return broker;
    }

    private static String enc(String s) {
        try {
            // URLEncoder turns a space into "+", which a path does not read as a space. "/"
            // becomes %2F, so vhost "/" is sent as %2F, as the API expects.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String call(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8)));
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // A 404 is treated as an answer (absent), not as an error.
            if (code == 404) {
                return null;
            }
            // Redirects count as failures too.
            if (code >= 300) {
                throw new IllegalStateException(method + " " + path + " -> " + code);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path, e);
        }
    }
}
