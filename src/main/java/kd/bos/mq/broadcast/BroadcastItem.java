package kd.bos.mq.broadcast;

import java.io.Serializable;

import kd.bos.instance.Instance;

/**
 * A broadcast call: receivers invoke the named static method with the params. Sent with Java
 * serialization, so the serialVersionUID is fixed for nodes that run different builds.
 */
public class BroadcastItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // The sender's instance id, stamped here because no sender sets it; receivers use it to skip
    // their own broadcasts.
    private final String instanceid = Instance.getInstanceId();
    private String className;
    private String method;
    /**
     * Params travel inside the serialized item, so each element must itself be Serializable or the
     * send fails.
     */
    private Object[] params;
    private boolean broadcastContainSelf;

    /**
     * On a receiver this is the sender's id: deserialization restores the field without running
     * its initializer.
     */
    public String getInstanceid() {
        return instanceid;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public boolean isBroadcastContainSelf() {
        return broadcastContainSelf;
    }

    public void setBroadcastContainSelf(boolean broadcastContainSelf) {
        this.broadcastContainSelf = broadcastContainSelf;
    }
}
