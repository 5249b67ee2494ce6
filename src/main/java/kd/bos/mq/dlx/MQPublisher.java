/*
 * Sends a message directly through the queue's producer in the region's configured cluster. It
 * acks the message when the send succeeds, and logs and denies it when anything in the try throws.
 */
package kd.bos.mq.dlx;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;

public class MQPublisher implements DLXMessagePublisher {
    @Override
    public void sendMessage(String region, String queueName, Message message, String messageId, MessageAcker messageAcker) {
        try{
            DLXProducer producer = DLXProducerFactory.getOrCreate(region,queueName, DLXConfig.getMQType(region));
            producer.send(message);
            messageAcker.ack(messageId);
        }catch (Exception e){
            ExceptionLogger.log("error sending message to new cluster",e);
            messageAcker.deny(messageId);
        }
    }
}
