/*
 * Builds RocketMQ push consumers for a region and queue, using ProducerFactory's helpers for the
 * server key, the shared topic/group name and the ACL hook. The consumer it returns is subscribed
 * but not started. Callers such as RocketBroadcast must set the message model, register a listener
 * and call start themselves.
 */
package kd.bos.mq.rocket;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.remoting.RPCHook;

public class ConsumerFactory {

    private static Log logger = LogFactory.getLog(ConsumerFactory.class);

    public static DefaultMQPushConsumer getConsumer(String region, String queueName) {
        try {
            // When no region-specific system property exists, this falls back to the generic key
            // "mq.server".
            String serverKey = ProducerFactory.getRegionServerKey(region);
            RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey); //获取消息队列相关信息
            String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName);
            RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
            // The group name is also the topic name, so one string names both the subscription
            // group created here and the topic subscribed to below.
            RocketMQTopicUtil.createSubscriptionGroup(rocketInfo, groupAndTopicName, rpcHook);
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(groupAndTopicName, rpcHook,
                    new AllocateMessageQueueAveragely());//RocketMQ 的 Consumer 配置类，用于设置消费者的行为和属性。
            consumer.setNamesrvAddr(rocketInfo.getHost());
            // "*" subscribes to every tag of the topic.
            consumer.subscribe(groupAndTopicName, "*");
            consumer.setInstanceName(RocketmqFactory.getInstanceName(region));
            consumer.setMqClientApiTimeout(30000);
            return consumer;
        } catch (MQClientException e) {
            // An MQClientException from these steps is logged here and then rethrown wrapped in a
            // KDException.
            logger.error("ConsumerFactory getConsumer failed:", e);
            throw new KDException(e, BosErrorCode.rocketmqException, "ConsumerFactory getConsumer failed:" + e.getMessage());

        }
    }

}
