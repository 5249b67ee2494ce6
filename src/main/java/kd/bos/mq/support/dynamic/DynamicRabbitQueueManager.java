/*
 * Deletes RabbitMQ queues for one region through a channel opened for that region.
 */
package kd.bos.mq.support.dynamic;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;

public class DynamicRabbitQueueManager extends AbstractDynamicQueueManager {

    @Override
    public boolean deleteQueue(String queueName) {
        try {
            String realName = QueueManager.getRealQueueName(region,queueName);
            // try-with-resources closes the channel after the delete, whether or not it fails.
            try(Channel channel = ChannelFactory.getChannel(region)){
                channel.queueDelete(realName);
            }
            return true;
        }catch (Exception e){
            // Failures, including from closing the channel, become a KDException, so the method
            // returns true or throws.
            throw new KDException(BosErrorCode.mqException, "deleteQueue:"+queueName, e);
        }
    }

    @Override
    public boolean deleteQueueByRealName(String realQueueName) {
        try {
            try(Channel channel = ChannelFactory.getChannel(region)){
                channel.queueDelete(realQueueName);
            }
            return true;
        }catch (Exception e){
            throw new KDException(BosErrorCode.mqException, "deleteQueue:"+realQueueName, e);
        }
    }
}
