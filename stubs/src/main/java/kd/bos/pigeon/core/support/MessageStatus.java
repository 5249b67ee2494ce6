// Stand-in for the pigeon server's message states; the description is the value of the status column.
package kd.bos.pigeon.core.support;

public enum MessageStatus {

    READY("READY"),
    RECEIVED("RECEIVED"),
    RUNNING("RUNNING"),
    SUCCESS("SUCCESS"),
    RETRY("RETRY"),
    FAILED("FAILED"),
    DISCARD("DISCARD");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
