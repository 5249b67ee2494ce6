// Stand-in for the platform's RPC broadcast (looked up by name by the module): runs the public static method
// className.method(args) on every node of the registry through EndPointInvokeServiceHelper. The registry holds
// only this node, so the method runs here. Returns 1 when every node succeeded, 0 when some did, -1 when none did.
package kd.bos.mservice.broadcast;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class BroadcastDispatchServiceHelper {

    private static final Log log = LogFactory.getLog(BroadcastDispatchServiceHelper.class);

    private BroadcastDispatchServiceHelper() {
    }

    public static Integer broadcast(String className, String method, Object[] args) {
        List<ServiceInfo> nodes = ServiceInfoFactory.get().getServiceList();
        int success = 0;
        for (ServiceInfo node : nodes) {
            try {
                EndPointInvokeServiceHelper.invoke(node.getIp(), node.getRpcPort(), className, method, args);
                success++;
            } catch (Exception e) {
                log.error("broadcast {}.{} to {} failed", className, method, node, e);
            }
        }
        if (success > 0 && success == nodes.size()) {
            return 1;
        }
        return success > 0 ? 0 : -1;
    }
}
