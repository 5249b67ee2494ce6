/*
 * Two hooks the reconnect adapter calls: once on connection loss, then on each retry.
 */
package kd.bos.mq.jms.reconnect;

public interface JMSReconnectCallback {
    void onConnectionLost() throws Exception;
    void tryReconnecting() throws Exception;
}
