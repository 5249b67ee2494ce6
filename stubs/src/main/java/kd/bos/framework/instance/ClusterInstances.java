// Stand-in for the platform's cluster registry of running nodes. This environment has one node, so the
// registry holds only this node: {"appName", "ip", "monitorPort", "appIds"} keyed by its instance id.
// Settings (System properties): appName (default: the instance id), monitorPort (left out when unset).
package kd.bos.framework.instance;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

public class ClusterInstances {

    private ClusterInstances() {
    }

    public static Map<String, String> getAllOriginNodesString() {
        String instanceId = Instance.getInstanceId();
        JSONObject node = new JSONObject();
        node.put("appName", System.getProperty("appName", instanceId));
        node.put("ip", NetAddressUtils.getLocalIpAddress());
        String monitorPort = System.getProperty("monitorPort");
        if (monitorPort != null && !monitorPort.trim().isEmpty()) {
            node.put("monitorPort", monitorPort.trim());
        }
        String[] appIds = Instance.getAppIds();
        if (appIds != null) {
            node.put("appIds", Arrays.asList(appIds));
        }
        Map<String, String> nodes = new HashMap<>(2);
        nodes.put(instanceId, node.toJSONString());
        return nodes;
    }
}
