// Stand-in for the vendor's JMS client address list (TLQ); hands on to ActiveMQ. The
// syntax is this stand-in's own: comma-separated "scheme://host:port" or "host:port" entries,
// each read as a TlqRemoteMQAddress (the scheme is ignored; the port is required).
package com.tongtech.tmqi.jmsclient;

import com.tongtech.jms.protocol.io.TlqRemoteMQAddress;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class MQAddressList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public static MQAddressList createMQAddressList(String addresses) throws MalformedURLException {
        if (addresses == null || addresses.trim().isEmpty()) {
            throw new MalformedURLException("empty address list");
        }
        MQAddressList list = new MQAddressList();
        for (String entry : addresses.split(",")) {
            String address = entry.trim();
            if (address.isEmpty()) {
                continue;
            }
            URI uri;
            try {
                uri = new URI(address.contains("://") ? address : "tcp://" + address);
            } catch (URISyntaxException e) {
                throw new MalformedURLException("bad address " + address + ": " + e.getMessage());
            }
            if (uri.getHost() == null || uri.getPort() <= 0) {
                throw new MalformedURLException("address needs host and port: " + address);
            }
            list.add(new TlqRemoteMQAddress(uri.getHost(), uri.getPort()));
        }
        if (list.isEmpty()) {
            throw new MalformedURLException("empty address list: " + addresses);
        }
        return list;
    }
}
