/*
 * Contract for a broker-specific JMS protocol: build a connection factory from a region's JMSInfo,
 * then open connections and sessions per server key.
 */
package kd.bos.mq.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

public interface JMSProtocol extends JMSProtocolExt {
    ConnectionFactory createConnectionFactory(JMSInfo jmsInfo);
    Connection createConnection(ConnectionFactory connectionFactory, String serverKey) throws JMSException;
    Session createSession(JMSInfo jmsInfo, String serverKey, boolean autoAck);
}
