/*
 * Maps a broker type string to its protocol implementation. "besmq" and "tlq" are registered once
 * at class load, and any other type returns null.
 */
package kd.bos.mq.jms;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mq.jms.bes.BESJMSProtocol;
import kd.bos.mq.jms.tlq.TLQJMSProtocol;

public class JMSProtocolFactory {

    private static Map<String, JMSProtocol> jmsProtocolImpls = new HashMap<>();

    static {
        jmsProtocolImpls.put("besmq", new BESJMSProtocol());
        jmsProtocolImpls.put("tlq", new TLQJMSProtocol());
    }

    public static JMSProtocol getJMSProtocolImpl(String type) {
        return jmsProtocolImpls.get(type);
    }
}
