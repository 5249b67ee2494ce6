/*
 * Holds the broker address, remote address and id of one monitored connection as plain mutable
 * strings; the fields are package-private and start as null.
 */
package kd.bos.mq.support.monitor.vo;

public class ConnectionInfo {
      String brokerAdress;
      String remoteAdress;
      String connectionId;
    public String getRemoteAdress() {
        return remoteAdress;
    }

    public void setRemoteAdress(String remoteAdress) {
        this.remoteAdress = remoteAdress;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getBrokerAdress() {
        return brokerAdress;
    }

    public void setBrokerAdress(String brokerAdress) {
        this.brokerAdress = brokerAdress;
    }

}
