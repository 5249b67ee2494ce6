// Stand-in for the pigeon server's message table kinds: GENERAL rows hold the message body; BIG is
// named by the module but never stored by this stand-in.
package kd.bos.pigeon.core.support;

public enum MessageTable {

    GENERAL("general"),
    BIG("big");

    private final String desc;

    MessageTable(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
