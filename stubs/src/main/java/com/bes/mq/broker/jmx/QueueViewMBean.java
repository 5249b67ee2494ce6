// Stand-in for the vendor's broker JMX queue view (BES MQ); ActiveMQ's queue MBean answers it.
package com.bes.mq.broker.jmx;

public interface QueueViewMBean extends org.apache.activemq.broker.jmx.QueueViewMBean {
}
