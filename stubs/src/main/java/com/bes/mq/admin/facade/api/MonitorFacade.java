// Stand-in for the vendor's admin client monitoring views (BES MQ); implemented over ActiveMQ's
// broker MBeans.
package com.bes.mq.admin.facade.api;

import com.bes.mq.broker.jmx.ConnectionViewMBean;
import com.bes.mq.broker.jmx.QueueViewMBean;
import com.bes.mq.broker.jmx.SubscriptionViewMBean;

import java.util.Collection;

public interface MonitorFacade {

    QueueViewMBean getQueue(String queueName) throws Exception;

    Collection<QueueViewMBean> getQueues() throws Exception;

    Collection<ConnectionViewMBean> getConnections() throws Exception;

    Collection<SubscriptionViewMBean> getQueueConsumers(String queueName) throws Exception;
}
