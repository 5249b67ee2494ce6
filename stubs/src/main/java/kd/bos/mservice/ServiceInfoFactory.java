// Stand-in for the platform's service registry. This environment has one node, so the registry lists only this
// node: Instance's id and app ids, the local address, and the RPC port from the System property rpcPort
// (default 0; node-to-node calls to it are served in this JVM by EndPointInvokeServiceHelper).
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.NetAddressUtils;

public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    private ServiceInfoFactory() {
    }

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> list = new ArrayList<>(1);
        list.add(self());
        return list;
    }

    // This node's entry.
    public ServiceInfo self() {
        return new ServiceInfo(Instance.getInstanceId(), NetAddressUtils.getLocalIpAddress(),
                Integer.getInteger("rpcPort", 0), Instance.getAppIds());
    }
}
