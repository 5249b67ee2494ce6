// Stand-in for the vendor's broker JMX subscription view (BES MQ); ActiveMQ's subscription MBean
// answers it.
package com.bes.mq.broker.jmx;

public interface SubscriptionViewMBean extends org.apache.activemq.broker.jmx.SubscriptionViewMBean {
}
