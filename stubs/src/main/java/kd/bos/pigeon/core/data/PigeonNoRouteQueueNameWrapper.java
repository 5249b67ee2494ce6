// Stand-in for the pigeon server's notice of a "no-route" queue (no consumer online; its messages go to
// the to-do table).
package kd.bos.pigeon.core.data;

public class PigeonNoRouteQueueNameWrapper {

    private final String queueRealName;

    public PigeonNoRouteQueueNameWrapper(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public String getQueueRealName() {
        return queueRealName;
    }
}
