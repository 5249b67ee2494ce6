// Stand-in for the platform's monitor HTTP endpoint of a node (JDK com.sun.net.httpserver), started by
// ClusterInstances on this node's address (localIp) and the port it lists for it (monitorPort; 0 takes a free port).
// It serves the one path the module calls:
//   GET /monitor/goldeye/mqparitionmanage?region=&queueName=&realQueueName=&appId=
// which registers the partition queue's consumer on this node (QueueManager.registryConsumerByAppId).
// The caller must send the header "<clusterName>MSPTrOoNxEy: <clusterName>NSaAtRaAsShUaNNY"; the answer is JSON,
// {"code":0} when done, {"code":<non-zero>,"message":...} otherwise.
package kd.bos.framework.instance;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.NetAddressUtils;

class MonitorHttpServer {

    private static final Log log = LogFactory.getLog(MonitorHttpServer.class);

    static final String PARTITION_PATH = "/monitor/goldeye/mqparitionmanage";

    private final HttpServer server;

    MonitorHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(NetAddressUtils.getLocalIpAddress(), port), 0);
        server.setExecutor(ThreadPools.newCachedThreadPool("monitor-http")::execute);
        server.createContext(PARTITION_PATH, this::partitionManage);
        server.start();
        log.info("monitor endpoint serving on port {}", getPort());
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    private void partitionManage(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String cluster = Instance.getClusterName();
            String token = exchange.getRequestHeaders().getFirst(cluster + "MSPTrOoNxEy");
            if (!(cluster + "NSaAtRaAsShUaNNY").equals(token)) {
                status = 403;
                answer.put("code", 403);
                answer.put("message", "not a request of cluster " + cluster);
            } else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                QueueManager.registryConsumerByAppId(query.get("region"), query.get("queueName"), query.get("appId"));
                answer.put("code", 0);
            }
        } catch (Exception e) {
            log.error("mqparitionmanage {} failed", exchange.getRequestURI(), e);
            status = 500;
            answer.put("code", 500);
            answer.put("message", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.putIfAbsent(name, value);
        }
        return params;
    }
}
