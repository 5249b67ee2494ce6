// Stand-in for the vendor's JMS client connection factory (TLQ); hands on to ActiveMQ.
// setProperty maps the vendor's keys: the address list to a failover URL over tcp, the default
// account, the client id to a client id prefix (connections need distinct ids), the consumer flow
// limit to the queue prefetch, the producer byte limit to the producer window. Reconnect (the
// failover transport always reconnects), ack timeout and flow threshold are accepted and unused.
// A recovered message is delivered again however often: the module holds delayed messages on
// the inner delay queues by recovering them until due, where ActiveMQ's default would dead-letter
// them after 6 redeliveries.
package com.tongtech.tmqi;

import com.tongtech.jms.protocol.io.TlqRemoteMQAddress;
import com.tongtech.tmqi.jmsclient.MQAddressList;

import java.net.MalformedURLException;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ConnectionFactory extends ActiveMQConnectionFactory {

    public ConnectionFactory() {
        getRedeliveryPolicy().setMaximumRedeliveries(org.apache.activemq.RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
    }

    public void setProperty(String key, String value) throws JMSException {
        try {
            switch (key) {
                case "tmqiAddressList":
                    setBrokerURL(toFailoverUrl(value));
                    break;
                case "tmqiDefaultUsername":
                    setUserName(value);
                    break;
                case "tmqiDefaultPassword":
                    setPassword(value);
                    break;
                case "tmqiConfiguredClientID":
                    setClientIDPrefix(value);
                    break;
                case "tmqiConsumerFlowLimit":
                    getPrefetchPolicy().setQueuePrefetch(Integer.parseInt(value.trim()));
                    break;
                case "tmqiProducerFlowBytesLimit":
                    setProducerWindowSize(Integer.parseInt(value.trim()));
                    break;
                case "tmqiReconnectEnabled":
                case "tmqiAckTimeout":
                case "tmqiConsumerFlowThreshold":
                    break;
                default:
                    throw new JMSException("unknown connection factory property: " + key);
            }
        } catch (MalformedURLException | NumberFormatException e) {
            JMSException jmsException = new JMSException("bad value for " + key + ": " + value);
            jmsException.initCause(e);
            throw jmsException;
        }
    }

    private static String toFailoverUrl(String addresses) throws MalformedURLException {
        StringBuilder url = new StringBuilder("failover:(");
        MQAddressList list = MQAddressList.createMQAddressList(addresses);
        for (int i = 0; i < list.size(); i++) {
            TlqRemoteMQAddress address = (TlqRemoteMQAddress) list.get(i);
            if (i > 0) {
                url.append(',');
            }
            url.append("tcp://").append(address.getHostName()).append(':').append(address.getPort());
        }
        return url.append(')').toString();
    }
}
