// Stand-in for the vendor's admin client destination operations (BES MQ); implemented over
// ActiveMQ's broker MBean.
package com.bes.mq.admin.facade.api;

public interface DestinationsFacade {

    void deleteQueue(String queueName) throws Exception;
}
