/*
 * Wraps an MQFactory, forwarding simple, app-id and real-name publisher creation to it unchanged,
 * and builds partition publishers itself. createPartitionPublisher requires a region, waits for MQ
 * initialization in that region and checks that the base queue is configured. Only then does it
 * return a PartitionMessagePublisher built on the wrapped factory.
 */
package kd.bos.mq.support.partition;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.QueueManager;

public class MqFactoryWrapper extends MQFactory {
    private final MQFactory mqFactory;

    public MqFactoryWrapper(MQFactory mqFactory) {
        // A null delegate is rejected at construction, so the forwarding methods below can assume
        // one exists.
        if (mqFactory == null) {
            throw new IllegalArgumentException("mqFactory == null");
        }
        this.mqFactory = mqFactory;
    }

    @Override
    public MessagePublisher createSimplePublisher(String region, String queueName) {
        return mqFactory.createSimplePublisher(region, queueName);
    }

    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queue, String appid) {
        return mqFactory.$createPublisherWithAppid(region, queue, appid);
    }

    @Override
    public MessagePublisher createPartitionPublisher(String region, String queueName, PartitionStrategy partitionStrategy) {
        if (region == null) {
            throw new KDException(BosErrorCode.mqConfiguration, new Object[]{
                    "region cann`t been null: " + region + "/" + queueName
            });
        }

        // Waits before resolving queue names, so that the lookup of the queue definition sees what
        // initialization loaded.
        MQInit.waitForMQFinishInit(region);
        String queueRealName = QueueManager.getRealQueueName(region, queueName);
        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
        // Only the base queue must be configured; per-key queues are defined later by the
        // partition handler's prePublish.
        if (def == null) {
            throw new KDException(BosErrorCode.mqConfiguration, new Object[]{
                    "queue not configured for " + region + "/" + queueName
            });
        }
        // Passes the wrapped factory, not this wrapper, so per-key publishers are made directly by
        // the delegate's createSimplePublisher.
        return new PartitionMessagePublisher(mqFactory, region, queueName, partitionStrategy);
    }

    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        return mqFactory.$createPublisherWithRealQueueName(region, realQueueName);
    }
}
