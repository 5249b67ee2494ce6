/*
 * Stores a dead letter in the database rather than forwarding it. The message is encoded and
 * written via MessageRecord.onlyInsert with its inner id, region and queue.
 */
package kd.bos.mq.dlx;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

public class DBPublisher implements DLXMessagePublisher {


    @Override
    public void sendMessage(String region, String queueName, Message message, String messageId, MessageAcker rabbitAck) {
        try {
            byte[] encode = MessageSerde.get().encode(message);
            boolean insert = MessageRecord.onlyInsert(message.getInnerId(), encode,region, queueName);
            //只要数据库写入成功，即可ack rabbitmq
            if (insert) {
                rabbitAck.ack(messageId);
            }
        } catch (Exception e) {
            // Any failure is caught here, including an encoding failure, and the delivery is
            // denied.
            rabbitAck.deny(messageId);
            //数据库存储异常，deny消息
        }
    }

}
