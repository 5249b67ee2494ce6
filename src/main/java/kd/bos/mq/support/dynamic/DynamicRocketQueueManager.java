/*
 * Deletes a RocketMQ queue for one region: the logical name maps to a real name, the local
 * consumer on that name is stopped, then the subscription group and topic are removed with ACL
 * credentials from the region's Rocket server info.
 */
package kd.bos.mq.support.dynamic;

import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.rocket.RocketConsumer;
import kd.bos.mq.rocket.RocketMQTopicUtil;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.remoting.RPCHook;

public class DynamicRocketQueueManager extends AbstractDynamicQueueManager{
    private static final Log LOGGER = LogFactory.getLog(DynamicRocketQueueManager.class);

    @Override
    public boolean deleteQueue(String queueName) {
        String realQueueName = QueueManager.getRealQueueName(region,queueName);
        // The logical name is resolved here, so both entry points share one deletion path.
        return deleteQueueByRealName(realQueueName);
    }

    @Override
    public boolean deleteQueueByRealName(String realQueueName) {
        try {
            String serverKey = ProducerFactory.getRegionServerKey(region);
            RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
            // A single name derived from the vhost and real queue name serves as both the topic
            // and the subscription group.
            String topicAndGroupName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), realQueueName);
            // The hook signs the admin requests with the server's username and password.
            RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
            Map<String, Object> consumerMap = QueueManager.getConsumers();
            // Consumers are keyed by the real queue name. The local consumer is stopped
            // before its group is deleted.
            if (consumerMap.containsKey(realQueueName)) {
                RocketConsumer consumer = (RocketConsumer) consumerMap.get(realQueueName);
                consumer.$$stop();
            }
            // The group is deleted before the topic; if the group delete throws, the topic is
            // kept.
            RocketMQTopicUtil.deleteSubscriptionGroup(rocketInfo, topicAndGroupName, rpcHook);
            LOGGER.info("deleteSubscriptionGroup:{} success", topicAndGroupName);
            RocketMQTopicUtil.deleteTopic(rocketInfo, topicAndGroupName, rpcHook);
            LOGGER.info("deleteQueue:{} success", realQueueName);
        }catch (Exception e){
            // Any failure in lookup, stop or delete becomes a KDException naming the real queue.
            throw new KDException(BosErrorCode.mqException, "deleteQueue:"+realQueueName, e);
        }
        // Reached only when every step succeeded, so the method never returns false.
        return true;
    }
}
