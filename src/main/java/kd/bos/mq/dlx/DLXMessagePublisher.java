package kd.bos.mq.dlx;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.support.Message;

/**
 * desc: 死信队列存储接口类
 */
public interface DLXMessagePublisher {

    /**
     * 发送消息
     * @param region 发送区域
     * @param queueName 消息需要进入的MQ 队列名
     * @param message   消息体
     * @param messageId rabbitmq 的 deliverMessageId
     * @param rabbitAck rabbitAck
     */
    void sendMessage(String region, String queueName, Message message, String messageId, MessageAcker rabbitAck);
}
