/*
 * Describes one monitored consumer by its prefetch size, consumer tag and the ConnectionInfo it
 * runs on, as a mutable bean whose prefetchsize defaults to 0 and whose other fields default to
 * null.
 */
package kd.bos.mq.support.monitor.vo;

public class ConsumerInfo {
    int prefetchsize;
    String consumerTag;
    ConnectionInfo connectionInfo;

    public int getPrefetchsize() {
        return prefetchsize;
    }

    public void setPrefetchsize(int prefetchsize) {
        this.prefetchsize = prefetchsize;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }
}
