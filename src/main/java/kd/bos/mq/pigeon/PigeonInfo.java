/*
 * Holds the vhost that PigeonFactory reads when it builds a PigeonPublisher.
 */
package kd.bos.mq.pigeon;

public class PigeonInfo {


    private String vhost;

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }


}
