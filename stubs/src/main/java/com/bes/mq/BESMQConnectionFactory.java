// Stand-in for the vendor's JMS client connection factory (BES MQ); hands on to ActiveMQ, whose
// factory it mirrors. It installs the BES prefetch and redelivery policy types, and rewrites the
// vendor's "protocolFormat." URL options to ActiveMQ's "wireFormat." ones.
package com.bes.mq;

import org.apache.activemq.ActiveMQConnectionFactory;

public class BESMQConnectionFactory extends ActiveMQConnectionFactory {

    public BESMQConnectionFactory() {
        super();
        setPrefetchPolicy(new BESMQPrefetchPolicy());
        setRedeliveryPolicy(new RedeliveryPolicy());
    }

    @Override
    public void setBrokerURL(String brokerURL) {
        super.setBrokerURL(brokerURL == null ? null : brokerURL.replace("protocolFormat.", "wireFormat."));
    }

    @Override
    public BESMQPrefetchPolicy getPrefetchPolicy() {
        return (BESMQPrefetchPolicy) super.getPrefetchPolicy();
    }

    @Override
    public RedeliveryPolicy getRedeliveryPolicy() {
        return (RedeliveryPolicy) super.getRedeliveryPolicy();
    }

    public void setSyncSendPersistentMessage(boolean sync) {
        setUseAsyncSend(!sync);
    }

    public void setWatchTopicNotifications(boolean watch) {
        setWatchTopicAdvisories(watch);
    }
}
