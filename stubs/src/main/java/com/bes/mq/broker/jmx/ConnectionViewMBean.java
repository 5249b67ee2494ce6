// Stand-in for the vendor's broker JMX connection view (BES MQ) over ActiveMQ's connection MBean.
// ActiveMQ has no ConnectionId attribute: the admin facade answers getConnectionId() with the
// client id, which is what subscriptions report in getClientId().
package com.bes.mq.broker.jmx;

public interface ConnectionViewMBean extends org.apache.activemq.broker.jmx.ConnectionViewMBean {

    String getConnectionId();
}
