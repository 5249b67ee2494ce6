// Stand-in for the platform's cluster registry of running nodes. This environment has one node, so the
// registry holds only this node: {"appName", "ip", "monitorPort", "appIds"} keyed by its instance id.
// Settings (System properties): appName (default: the instance id), monitorPort (left out when unset). When
// monitorPort is set this node serves its monitor endpoint there (MonitorHttpServer, started on first use of the
// registry; 0 takes a free port, and the port taken is the one listed).
package kd.bos.framework.instance;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

public class ClusterInstances {

    private static MonitorHttpServer monitorServer;

    private ClusterInstances() {
    }

    public static Map<String, String> getAllOriginNodesString() {
        String instanceId = Instance.getInstanceId();
        JSONObject node = new JSONObject();
        node.put("appName", System.getProperty("appName", instanceId));
        node.put("ip", NetAddressUtils.getLocalIpAddress());
        String monitorPort = System.getProperty("monitorPort");
        if (monitorPort != null && !monitorPort.trim().isEmpty()) {
            node.put("monitorPort", String.valueOf(monitorServer(Integer.parseInt(monitorPort.trim())).getPort()));
        }
        String[] appIds = Instance.getAppIds();
        if (appIds != null) {
            node.put("appIds", Arrays.asList(appIds));
        }
        Map<String, String> nodes = new HashMap<>(2);
        nodes.put(instanceId, node.toJSONString());
        return nodes;
    }

    private static synchronized MonitorHttpServer monitorServer(int port) {
        if (monitorServer == null) {
            try {
                monitorServer = new MonitorHttpServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot serve the monitor endpoint on port " + port, e);
            }
        }
        return monitorServer;
    }
}
