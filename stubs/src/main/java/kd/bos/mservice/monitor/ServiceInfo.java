// Stand-in for the platform's registry entry of a running node: instance id, address, RPC port and deployed apps.
package kd.bos.mservice.monitor;

import java.util.Arrays;

public class ServiceInfo {

    private final String instanceId;
    private final String ip;
    private final int rpcPort;
    private final String[] appIds;

    public ServiceInfo(String instanceId, String ip, int rpcPort, String[] appIds) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.rpcPort = rpcPort;
        this.appIds = appIds;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public String[] getAppIds() {
        return appIds;
    }

    @Override
    public String toString() {
        return "ServiceInfo{instanceId=" + instanceId + ", ip=" + ip + ", rpcPort=" + rpcPort
                + ", appIds=" + Arrays.toString(appIds) + "}";
    }
}
