// Stand-in for the pigeon server's description of a node serving queues; equal when the instance id is.
package kd.bos.pigeon.core.support.instance;

import java.util.Objects;

public class ServiceInfo {

    private final String instanceId;

    public ServiceInfo(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceInfo && Objects.equals(instanceId, ((ServiceInfo) o).instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(instanceId);
    }
}
