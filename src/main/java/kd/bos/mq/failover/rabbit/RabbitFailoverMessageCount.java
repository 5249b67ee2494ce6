/*
 * Reads a queue's message count from the failover RabbitMQ server of a region. Connection settings
 * come from a system property holding properties-format text, named by the region's failover
 * server key. Complete settings are cached per region in a static map. Each count then issues an
 * authenticated GET to the management API and reads the "messages" field. Failures during the HTTP
 * call or the JSON parse return -1 instead of throwing.
 */
package kd.bos.mq.failover.rabbit;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverMessageCount;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Reads a queue's message count from the RabbitMQ management HTTP API of the region's failover server.
 */
public class RabbitFailoverMessageCount implements FailoverMessageCount {

    private static final Log LOGGER = LogFactory.getLog(RabbitFailoverMessageCount.class);

    /**
     * Shared by all instances and keyed by region. It only ever holds entries whose vhost was set.
     */
    private static final ConcurrentHashMap<String, RabbitInfo> region2rabbitinfoMap = new ConcurrentHashMap<>();

    private static class RabbitInfo{
        String host;
        int webport;
        String username;
        String password;
        String vhost;

        @Override
        public String toString() {
            // Username and password are left out, so the error log in queueMessageCount that
            // prints this object does not show credentials.
            return "RabbitInfo{" +
                    "host='" + host + '\'' +
                    ", webport=" + webport +
                    ", vhost='" + vhost + '\'' +
                    '}';
        }
    }

    @Override
    public int count(String region, String queueRealName) {
        RabbitInfo rabbitInfo = region2rabbitinfoMap.get(region);
        if (rabbitInfo == null) {
            String serverKey = FailoverConfig.getFailoverServerKey(region);
            rabbitInfo = getRabbitInfo(serverKey);
            // putIfAbsent keeps the first entry if two threads build info concurrently; this call
            // still uses its own copy. Info is kept only when complete (vhost is read last), so a
            // setting mended later is read again.
            if (rabbitInfo.vhost != null) {
                region2rabbitinfoMap.putIfAbsent(region,rabbitInfo);
            }
        }
        return queueMessageCount(rabbitInfo,queueRealName);
    }

    private int queueMessageCount(RabbitInfo rabbitInfo,String queueRealName) {
        // Example: vhost "v1" and queue "q" give the path /api/queues/v1/q; both parts are
        // inserted as given.
        String api = "/api/queues/" + rabbitInfo.vhost + "/" + queueRealName;
        try {
            String result = getRestfulResult(rabbitInfo.host, rabbitInfo.webport, api,rabbitInfo.username,rabbitInfo.password);
            JSONObject resultJSONObj = JSONObject.parseObject(result);
            // getInteger yields null when the body has no "messages" field. Unboxing that null
            // throws, and the catch below turns it into -1.
            int messageCount = resultJSONObj.getInteger("messages");
            return messageCount;
        } catch (Exception e) {
            LOGGER.error("queueMessageCount error,RabbitInfo:{},queueRealName:{}",rabbitInfo,queueRealName,e);
            // -1 is the failure value returned to count's caller.
            return -1;
        }
    }

    private String getRestfulResult(String hostip, int port, String api,String username,String password) throws IOException {
        HttpHost host = new HttpHost(hostip, port);
        HttpGet httpGet = new HttpGet(api);
        String decode = Encrypters.decode(password);
        // 配置用户名和密码
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are scoped to exactly this host and port, matching the HttpHost the request
        // is sent to.
        credentialsProvider.setCredentials(new AuthScope(hostip, port), new UsernamePasswordCredentials(username, decode));
        // A new client is built for every call and closed by try-with-resources once the body is
        // read.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build()) {
            HttpResponse response = client.execute(host, httpGet);
            HttpEntity entity = response.getEntity();
            // The body is returned whatever the status code. An error response without a
            // "messages" field ends as -1 in queueMessageCount.
            String decodeResp = EntityUtils.toString(entity);
            return decodeResp;
        }
    }

    private static RabbitInfo getRabbitInfo(String serverKey) {
        RabbitInfo rabbitInfo = new RabbitInfo();
        Properties prop = new Properties();
        // The property named by serverKey must be set. A null value makes the StringReader
        // constructor throw before the try, so the exception reaches count's caller rather than
        // becoming -1.
        StringReader reader = new StringReader(System.getProperty(serverKey));
        try {
            prop.load(reader);
            String value = prop.getProperty("host");
            value = Objects.requireNonNull(value, "host can't be empty.");
            rabbitInfo.host = value;
            String $webport = prop.getProperty("webport");// 允许不配置webport
            if ($webport == null) {
                // Without webport, the web port is "1" prefixed to port; for example, port 5672
                // gives 15672. If port is missing too, "1null" fails parseInt and the catch below
                // ends parsing.
                $webport = "1" + prop.getProperty("port");
            }
            rabbitInfo.webport = Integer.parseInt($webport);
            value = prop.getProperty("user");
            value = Objects.requireNonNull(value, "user can't be empty.");
            rabbitInfo.username = value;
            value = prop.getProperty("password");
            value = Encrypters.decode(value);
            rabbitInfo.password = value;

            value = prop.getProperty("vhost");
            value = Objects.requireNonNull(value, "vhost can't be empty.");
            rabbitInfo.vhost = value;
        } catch (Exception ignore) {
        }
        return rabbitInfo;
    }
}
