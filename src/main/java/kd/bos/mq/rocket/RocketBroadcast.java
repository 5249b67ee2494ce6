/*
 * Sends and receives cluster-wide broadcast messages over RocketMQ. registerBroadcastConsumer
 * starts a broadcasting consumer on the shared queue and, when apps are split, one more for each
 * configured app. Each consumer is cached in a static map, so registering again leaves a running
 * one alone. The broadcastMessage methods resolve the matching region and queue, get a cached
 * producer from ProducerFactory and send the bytes to the topic named by getTopicAndGroupName.
 * Each received body is passed to MessageReceive. Setting the system property boradcast.disable to
 * true makes both send methods return without sending.
 */
package kd.bos.mq.rocket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.broadcast.MessageReceive;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;

public class RocketBroadcast extends Broadcast {

    private static final String BROADCAST_REGION = "broadcast";

    /**
     * This is fixed at class load, e.g. cluster "c1" with no mq.debug.queue.tag gives
     * "broadcast_queue_c1".
     */
    private static final String BROADCAST_QUEUE = "broadcast_queue_" + Instance.getClusterName() + System.getProperty("mq.debug.queue.tag", "");

    private static final Log logger = LogFactory.getLog(RocketBroadcast.class);
    /**
     * The shared consumer is keyed by BROADCAST_QUEUE and each per-app consumer by its app id.
     */
    private static Map<String, MQConsumer> MQConsumerMap = new ConcurrentHashMap<>(8);


    // 注册公共广播队列的消费者。
    private static void regist() {
        try {
            DefaultMQPushConsumer broadcastConsumer = (DefaultMQPushConsumer) MQConsumerMap.get(BROADCAST_QUEUE);
            // A cached consumer that is no longer RUNNING is replaced by a new one.
            if (broadcastConsumer != null && broadcastConsumer.getDefaultMQPushConsumerImpl().getServiceState() == ServiceState.RUNNING) {//判断状态
                return;
            }
            // DefaultMQPushConsumer 是推模式的复杂的消费者API
            broadcastConsumer = ConsumerFactory.getConsumer(BROADCAST_REGION, BROADCAST_QUEUE);
            // Region "broadcast" resolves to "mq.server.broadcast" if that property is set, else
            // to "mq.server".
            String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
            RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
            String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), BROADCAST_QUEUE);
            RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
            // The topic and the subscription group both get groupAndTopicName, the same name the
            // consumer subscribed to.
            RocketMQTopicUtil.createTopic(rocketInfo, groupAndTopicName, 1, rpcHook);
            RocketMQTopicUtil.createSubscriptionGroup(rocketInfo, groupAndTopicName, rpcHook);
            // BROADCASTING makes every consumer instance in the group receive each message,
            // instead of splitting messages across instances.
            broadcastConsumer.setMessageModel(MessageModel.BROADCASTING);
            broadcastConsumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context) -> {
                for (MessageExt msg : msgs) {
                    MessageReceive.instance().onMessage(msg.getBody());
                }
                // The batch is reported consumed whatever onMessage did with it, as long as no
                // exception escapes the loop.
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                /* 返回 CONSUME_SUCCESS 消费成功 返回 RECONSUME_LATER 消费失败，需要稍后重新消费*/
            });

            broadcastConsumer.start();

            // The consumer is stored only after start succeeds, so a failed start is retried on
            // the next registration.
            MQConsumerMap.put(BROADCAST_QUEUE, broadcastConsumer);

        } catch (MQClientException e) {
            ExceptionLogger.log("Can't regist consumer for RocketBroadcast ", e);
            throw new KDException(e, BosErrorCode.mqException, "Can't regist consumer for RocketBroadcast");
        }
    }

    private static void regist(String appId) {

        DefaultMQPushConsumer broadcastConsumer = (DefaultMQPushConsumer) MQConsumerMap.get(appId);

        if (broadcastConsumer != null && broadcastConsumer.getDefaultMQPushConsumerImpl().getServiceState() == ServiceState.RUNNING) {
            return;
        }
        // Per-app names, e.g. app "fi" gives region "broadcast_fi" and queue
        // "broadcast_queue_c1_fi".
        broadcastConsumer = ConsumerFactory.getConsumer(getAppRegion(appId), getBroadcastQueue(appId));
        try {
            String serverKey = ProducerFactory.getRegionServerKey(getAppRegion(appId));
            RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
            String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), getBroadcastQueue(appId));
            RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
            RocketMQTopicUtil.createTopic(rocketInfo, groupAndTopicName, 1, rpcHook);
            RocketMQTopicUtil.createSubscriptionGroup(rocketInfo, groupAndTopicName, rpcHook);
            broadcastConsumer.setMessageModel(MessageModel.BROADCASTING);
            broadcastConsumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context) -> {
                for (MessageExt msg : msgs) {
                    MessageReceive.instance().onMessage(msg.getBody());
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            broadcastConsumer.start();
            MQConsumerMap.put(appId, broadcastConsumer);
        } catch (MQClientException e) {
            ExceptionLogger.log("Can't regist consumer for appid RocketBroadcast,appid:" + appId, e);
            throw new KDException(e, BosErrorCode.mqException, "Can't regist consumer for appid RocketBroadcast,appid:" + appId);
        }
    }

    private static final String getAppRegion(String appId) {
        return "broadcast" + "_" + appId;
    }

    private static final String getBroadcastQueue(String appId) {
        return BROADCAST_QUEUE + '_' + appId;
    }

    /**
     * The shared consumer is always registered first. Its failures propagate from regist(),
     * outside the try below.
     */
    @Override
    public void registerBroadcastConsumer() {
        regist();
        try {
            // Per-app consumers exist only when apps are split and an app list is present, and
            // only for apps in the configured supported set.
            if (!Instance.isAppSplit()) {
                return;
            }
            String[] appIds = Instance.getAppIds();
            if (appIds == null) {
                return;
            }
            //配置中支持广播机制的app
            Set<String> supportedAppids = Configure.getSupportBroadcastAppids();
            for (String appId : appIds) {
                if (supportedAppids.contains(appId)) {
                    regist(appId);
                }
            }
        } catch (Exception e) {
            // Any failure in per-app registration is rethrown as a KDException with the
            // rocketmqException code.
            throw new KDException(e, BosErrorCode.rocketmqException, "can't init RocketBroadcastConsumer");
        }
    }


    @Override
    public void broadcastMessage(byte[] message) {
        if (broadcastDisable()) {
            return;
        }
        try {
            String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
            RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
            // Broadcasts reuse the producer cached under region "broadcast" while producer caching
            // is enabled.
            DefaultMQProducer producer = (DefaultMQProducer) ProducerFactory.getProducer(BROADCAST_REGION, BROADCAST_QUEUE, rocketInfo);
            String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), BROADCAST_QUEUE);
            // The raw bytes become the message body unchanged, with "*" as the tag.
            Message rocketMessage = new Message(groupAndTopicName, "*", message);
            producer.send(rocketMessage);
        } catch (MQClientException | InterruptedException | RemotingException | MQBrokerException e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.rocketmqException, "boradcastMessage can't send " + e.getMessage());
        }
    }

    @Override
    public void broadcastMessage(String appId, byte[] message) {
        if (broadcastDisable()) {
            return;
        }
        // An unsupported app id is rejected before any connection work, whether or not apps are
        // split.
        if (!Configure.getSupportBroadcastAppids().contains(appId)) {
            throw new KDException(BosErrorCode.mqException, "app " + appId + " not support broadcast");
        }
        try {
            // Without app splitting, app-targeted messages go to the shared queue, which the
            // shared consumer reads. This matches registerBroadcastConsumer, which creates per-app
            // consumers only when apps are split.
            if (Instance.isAppSplit()) {
                String region = getAppRegion(appId);
                String serverKey = ProducerFactory.getRegionServerKey(region);
                RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
                DefaultMQProducer rocketproducer = (DefaultMQProducer) ProducerFactory.getProducer(region, getBroadcastQueue(appId), rocketInfo);
                String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), getBroadcastQueue(appId));
                Message rocketMessage = new Message(groupAndTopicName, "*", message);
                rocketproducer.send(rocketMessage);
            } else {
                String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
                RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
                DefaultMQProducer rocketproducer = (DefaultMQProducer) ProducerFactory.getProducer(BROADCAST_REGION, BROADCAST_QUEUE, rocketInfo);
                String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), BROADCAST_QUEUE);
                Message rocketMessage = new Message(groupAndTopicName, "*", message);
                rocketproducer.send(rocketMessage);
            }
        } catch (MQClientException | InterruptedException | RemotingException | MQBrokerException e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.rocketmqException, "boradcastMessage can't send,appid " + appId + ",errorMessage" + e.getMessage());
        }
    }

    private boolean broadcastDisable() {
        // Boolean.getBoolean reads the system property, and only "true" (ignoring case) turns
        // broadcasting off.
        return Boolean.getBoolean("boradcast.disable");
    }
}
