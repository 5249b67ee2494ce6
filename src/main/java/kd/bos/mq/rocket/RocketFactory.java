/*
 * Creates RocketMQ-backed MessagePublisher objects for configured queues. The three creation
 * methods resolve or receive the real queue name, waiting for MQ initialisation where they call
 * it, and all end in _createPublisher. That method obtains a producer for the region's server,
 * declares the topic and wraps the producer in a RocketPublisher tagged with the server's vhost.
 * Partition publishers are not supported and always fail.
 */
package kd.bos.mq.rocket;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.log4j.Logger;
import org.apache.rocketmq.client.producer.MQProducer;

/**
 * this class is used to create publishers.
 */
public class RocketFactory extends MQFactory {
    private static Logger logger = Logger.getLogger(RocketFactory.class);

    /**
     * : method used to retrieve a simple publisher directly from the factory
     *
     * @param region    the region of the queue
     * @param queueName the queue name
     * @return the publisher
     */
    @Override
    public MessagePublisher createSimplePublisher(String region, String queueName) {

        // A null region is rejected before waiting on initialisation, so the message then shows
        // null before the queue name.
        if (region == null) {
            throw new KDException(BosErrorCode.rocketmqConfiguration, "region cann`t been null: " + region + "/" + queueName);
        }

        // better wait the stage of MQ initialized;
        MQInit.waitForMQFinishInit(region);
        // The logical name is mapped to its real name first, and the QueueDef is looked up under
        // that real name; a missing definition means the queue is not configured.
        String queueRealName = QueueManager.getRealQueueName(region, queueName);
        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
        if (def == null) {
            throw new KDException(BosErrorCode.rocketmqConfiguration, "queue not configured for " + region + "/" + queueName);
        } else {
            return _createPublisher(region, queueRealName);
        }
    }

    /**
     * queueName is already the real name here. The producer is fetched outside the try, so its
     * failures propagate as they are. Failures in declaring, cross-node setup and publisher
     * construction become a KDException with the rocketmqException code.
     */
    private MessagePublisher _createPublisher(String region, String queueName) {
        String serverKey = ProducerFactory.getRegionServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
        MQProducer producer = ProducerFactory.getProducer(region, queueName, rocketInfo);
        MessagePublisher publisher;
        try {
            QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueName);
            QueueManager.declareIfNeed(null, region, queueName, def.getMaxQueueLength());
            // The schedule region skips the cross-node consume setting; every other region applies
            // it from the QueueDef.
            if (!"schedule".equals(region)) {
                ConsumerSupport.setAcrossNodeConsume(region, queueName, def);
            }
            publisher = new RocketPublisher(producer, queueName, region, rocketInfo.getVhost());
        } catch (Exception t) {
            logger.error("RocketFactory.createSimplePublisher error", t);
            throw new KDException(t, BosErrorCode.rocketmqException, "error when create publisher,region:" + region + ",queueName:" + queueName);
        }
        return publisher;
    }

    /**
     * for inner framework usage
     */
    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        // Skips the initialisation wait and the configuration check that createSimplePublisher
        // performs; the caller supplies a name that is already real.
        return _createPublisher(region, realQueueName);
    }

    /**
     * for inner framework usage
     */
    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
        MQInit.waitForMQFinishInit(region);
        // prepare realQueue name
        String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
        // redefine the queue so that it carries the appid
        QueueManager._$defineQueue(region, def, appid);
        // The appid definition is registered before _createPublisher, which looks up the QueueDef
        // by this appid-qualified name and reads its max length.
        return _createPublisher(region, queueRealName);
    }

    @Override
    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy) {
        throw new KDException(BosErrorCode.rocketmqException, "can't createPartitionPublisher directly!");
    }
}
