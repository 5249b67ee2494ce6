/*
 * Runs one RocketMQ push consumer for a region's topic and hands each delivered message to the
 * MessageConsumer through ConsumerManager. start() declares the queue if needed and configures the
 * consumer from ConsumerFactory with a fixed thread count and single-message batches. It then
 * registers the listener and widens the netty connect timeout of the client the consumer uses. The
 * listener turns the acker's outcome, or a thrown error, into a RocketMQ consume status.
 * isStartedFlag is volatile, so isStarted() sees changes made by start() and $$stop() on other
 * threads.
 */
package kd.bos.mq.rocket;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.impl.MQClientAPIImpl;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.RemotingClient;

public class RocketConsumer implements Consumer {
    private static Log LOGGER = LogFactory.getLog(RocketConsumer.class);
    private String queue; // this is topic
    private boolean autoAck;
    private int concurrency;
    private MessageConsumer mc; // kd.bos.mq.MessageConsumer
    private String region;
    private DefaultMQPushConsumer defaultRocketConsumer;
    private volatile boolean isStartedFlag;
    private Date startAt;

    /**
     * The global consumer counter is incremented on construction, whether or not start() is later
     * called or succeeds.
     */
    public RocketConsumer(String region, String queue, boolean autoAck, int concurrency, MessageConsumer mc, int maxQueueLength) {
        this.region = region;
        this.queue = queue;
        this.concurrency = concurrency;
        this.mc = mc;
        this.autoAck = autoAck;
        ConsumerManager.getConsumerounter().inc();
    }

    @Override
    public String getRegion() {
        return this.region;
    }

    @Override
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @Override
    public int getConcurrency() {
        return this.concurrency;
    }

    @Override
    public String getQueueName() {
        return this.queue;
    }

    @Override
    public boolean isAutoAck() {
        return this.autoAck;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return this.mc;
    }

    @Override
    public Date getStartAt() {
        return this.startAt;
    }

    @Override
    public void start() {
        try {
            // The flag and start time are recorded first, before any setup step that can throw.
            isStartedFlag = true;
            startAt = new Date();
            // The QueueDef supplies the max queue length used when declaring the topic.
            QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(region, queue);
            QueueManager.declareIfNeed(null, region, queue, queueDef.getMaxQueueLength());

            defaultRocketConsumer = ConsumerFactory.getConsumer(region, queue);
            // Min and max are set equal so the pool keeps exactly concurrency threads, e.g. a
            // concurrency of 4 gives 4 consume threads.
            defaultRocketConsumer.setConsumeThreadMin(concurrency);
            defaultRocketConsumer.setConsumeThreadMax(concurrency);
            //设置批量消费受限制； rocketmq默认是一次消费一条消息
            defaultRocketConsumer.setConsumeMessageBatchMaxSize(1);
            // The batch size of 1 set above means msgs holds a single message, so only element 0
            // is handled.
            defaultRocketConsumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context) -> {
                long beginTimestamp = System.currentTimeMillis();
                // A fresh acker per message collects the outcome that the business consumer
                // reports through ConsumerManager.
                RocketAcker acker = new RocketAcker();
                MessageExt tempMsgExt = msgs.get(0);
                try {
                    handleDelivery(tempMsgExt, acker);
                } catch (Throwable throwable) {
                    LOGGER.error("handleDeliveryError,topic:{},msgId:{},bizInvoked:{},errorMessage:{}",
                            tempMsgExt.getTopic(), tempMsgExt.getMsgId(), acker.isBizInvoked(), throwable);
                    // if got a error,we will retry the current msg
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
                final long consumeRT = System.currentTimeMillis() - beginTimestamp;
                // {@link DefaultMQPushConsumer#consumeTimeout} threshold exceeded
                if (consumeRT >= defaultRocketConsumer.getConsumeTimeout() * 60 * 1000) {
                    LOGGER.info("MessageConsumeTimeout,topic:{},msgId:{}", tempMsgExt.getTopic(), tempMsgExt.getMsgId());
                }
                // A denied message is only logged here; the status returned for it still comes
                // from the ack status below.
                if (acker.isDenied()) {
                    LOGGER.info("messageDeny,topic:{},msgId:{}", tempMsgExt.getTopic(), tempMsgExt.getMsgId());
                }
                return getConsumerStatus(acker.getAckStatus());
            });
            // The consumer is started first, so the client instance fetched below is the one it
            // has already created and uses.
            defaultRocketConsumer.start();
            //解决连接超时的问题
            String serverKey = ProducerFactory.getRegionServerKey(region);
            RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
            // The ACL hook is built from the region's username and password, in the same way as
            // for producers.
            RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
            MQClientInstance mqClientInstance = MQClientManager.getInstance().getOrCreateMQClientInstance(defaultRocketConsumer, rpcHook);
            MQClientAPIImpl mqClientAPIImpl = mqClientInstance.getMQClientAPIImpl();
            Class<? extends RemotingClient> remotingClientClass = mqClientAPIImpl.getRemotingClient().getClass();
            // getDeclaredField sees only fields declared on the concrete remoting client class; if
            // the field is absent, the exception goes to the catch below.
            Field bootstrapField = remotingClientClass.getDeclaredField("bootstrap");
            AccessibleObject.setAccessible(new Field[]{bootstrapField}, true);
            Bootstrap bootstrap = (Bootstrap) bootstrapField.get(mqClientAPIImpl.getRemotingClient());
            // Sets a 30000 ms connect timeout on the netty Bootstrap, which applies to channels it
            // opens after this point.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000);
        } catch (Exception e) {
            ExceptionLogger.log("Can't init consumer for queue " + queue, e);
            throw new KDException(e, BosErrorCode.mqException, "Can't init consumer for queue " + queue);
        }
    }

    /**
     * Passes the message id, redelivery count, body and topic to ConsumerManager, which invokes
     * the MessageConsumer and records the outcome on the acker.
     */
    private void handleDelivery(final MessageExt msg, final RocketAcker acker) {
        String messageId = msg.getMsgId();
        String topic = msg.getTopic();
        ConsumerManager.innerHandleDelivery(acker, mc, region, queue, messageId, msg.getReconsumeTimes(), msg.getBody(), topic);
    }

    /**
     * With autoAck, every message handled without throwing is reported consumed, whatever the
     * acker holds. Otherwise only status 2 asks the broker to redeliver; any other value, e.g. 0
     * or 1, gives CONSUME_SUCCESS.
     */
    private ConsumeConcurrentlyStatus getConsumerStatus(Integer status) {
        if (autoAck) {
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
        switch (status) {
            case 2:
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            default:
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    @Override
    public void $$stop() {
        // The flag is cleared before shutting down; a failing shutdown is only logged, not thrown.
        try {
            isStartedFlag = false;
            defaultRocketConsumer.shutdown();
        } catch (Exception e) {
            ExceptionLogger.log("error when stop mqchannel" + queue, e);
        }
    }

    @Override
    public boolean isStarted() {
        return this.isStartedFlag;
    }


}
