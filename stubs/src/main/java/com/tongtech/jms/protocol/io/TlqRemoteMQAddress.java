// Stand-in for the vendor's JMS client remote broker address (TLQ): one host and port
// taken from the address list; the connection factory connects to it through ActiveMQ's tcp
// transport.
package com.tongtech.jms.protocol.io;

public class TlqRemoteMQAddress {
    private final String hostName;
    private final int port;

    public TlqRemoteMQAddress(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }
}
