// Stand-in for the pigeon server's broadcast message, sent to every node by RPC in batches.
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonBroadcastMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    private byte[] message;

    private long addTime;

    public PigeonBroadcastMessageDTO(String appId, byte[] message, long addTime) {
        this.appId = appId;
        this.message = message;
        this.addTime = addTime;
    }

    public String getAppId() {
        return appId;
    }

    public byte[] getMessage() {
        return message;
    }

    public long getAddTime() {
        return addTime;
    }
}
