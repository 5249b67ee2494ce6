/*
 * Drains the failover RabbitMQ queue of a region back into the original publisher.
 * getBatchMessageList opens a channel and fetches messages with manual acknowledgement, keeping
 * each delivery tag. move republishes the messages under their own request contexts. afterMove
 * acks the kept tags and closes the channel; any message fetched but not acked then goes back to
 * the failover queue. recycleResource closes the origin publisher. The channel and tag list are
 * instance state shared across these calls, so they must run in this order.
 */
package kd.bos.mq.failover.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverMoveTask;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.rabbitmq.RabbitmqFactory;

public class RabbitFailoverMoveTask implements FailoverMoveTask {

    private static final Log LOGGER = LogFactory.getLog(RabbitFailoverMoveTask.class);

    private String region;
    private String queueRealName;
    /**
     * 本地rabbit的Publisher
     */
    private MessagePublisher originPublisher;
    /**
     * 故障恢复MQ的Channel
     */
    private Channel channel;
    /**
     * 消息送达标签
     */
    private List<Long>deliveryTagList;


    @Override
    public void init(String region, String queueRealName) {
        this.region = region;
        this.queueRealName = queueRealName;
        FailoverPublisherWrapper failoverPublisherWrapper = (FailoverPublisherWrapper)MQFactory.get().$createPublisherWithRealQueueName(region,queueRealName);
        this.originPublisher = failoverPublisherWrapper.getOriginPublisher();
    }

    @Override
    public List<Message> getBatchMessageList() {
        List<Message> allMessageList = new ArrayList<>(100);
        String failoverServerKey = FailoverConfig.getFailoverServerKey(region);
        try {
            Connection connection = RabbitmqFactory.getConnection(failoverServerKey);
            this.channel = connection.createChannel();
            // A new channel is created for every batch; afterMove closes it.
            this.channel.basicQos(10);
            this.deliveryTagList = new ArrayList<>(100);
            // The loop stops when basicGet returns null, meaning the queue is empty, or after
            // 100,000 gets, which bounds one batch.
            for (int i = 0; i < 100_000; i++) {
                // autoAck is false, so messages stay unacknowledged until afterMove. If the
                // process fails before then, the messages stay on the failover queue.
                GetResponse response = this.channel.basicGet(this.queueRealName, false);
                if (response == null) {
                    break;
                }
                byte[] body = response.getBody();
                Message message;
                try {
                    message = MessageSerde.get().decode(body);
                } catch (Exception e) {
                    // A message that fails to decode is not acked: it goes back to the failover
                    // queue when afterMove closes the channel, and the batch goes on past it.
                    LOGGER.error("decode message error,queueRealName:{}", this.queueRealName, e);
                    continue;
                }
                allMessageList.add(message);
                // A tag is kept only after a successful decode, so the tags match the returned
                // messages one for one.
                long deliveryTag = response.getEnvelope().getDeliveryTag();
                this.deliveryTagList.add(deliveryTag);
            }
        } catch (Exception e) {
            LOGGER.error("getBatchMessageList error",e);
        }
        return allMessageList;
    }

    @Override
    public void move(List<Message> messageList) {
        RequestContext oldCtx = RequestContext.get();
        for (Message tempMessage : messageList) {
            // The message's own context is used for the publish, and the caller's context is
            // restored after the loop.
            PigeonRequestContextUtil.set(tempMessage.getRequestContext());
            byte[] bytes = MessageSerde.get().encode(tempMessage);
            this.originPublisher.$$publishConfirm(bytes);
        }
        if (oldCtx == null) {
            RequestContext.set(null);
        }else {
            PigeonRequestContextUtil.set(oldCtx);
        }
    }

    @Override
    public void afterMove() {
        try {
            if (this.channel != null) {
                for (Long tempTag : this.deliveryTagList) {
                    // Tags are acked one at a time (multiple=false). If one ack throws, the
                    // remaining tags are skipped, and those messages return to the queue when the
                    // channel closes below.
                    this.channel.basicAck(tempTag,false);
                }
            }
        }catch (Exception e) {
        }
        if (this.channel != null) {
            try {
                this.channel.close();
            }catch (Exception e) {
            }
        }
        // The tag list is dropped, but the channel field still refers to the closed channel until
        // the next getBatchMessageList replaces it.
        this.deliveryTagList = null;
    }

    @Override
    public void recycleResource() {
        // Closes the origin publisher that init obtained from the failover wrapper.
        if (this.originPublisher != null) {
            this.originPublisher.close();
        }
    }
}
