package kd.bos.mq.kafka;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.AbstractMQGrayForMqInterfaceNotAvaible;
import kd.bos.mq.support.Consumer;

/**
 * Gray-upgrade queue operations for Kafka. The message and consumer counts come from the local
 * consumer statistics (see the base class); a queue is the topic vhost_queue.
 */
public class KafkaMQGrayManager extends AbstractMQGrayForMqInterfaceNotAvaible {

    /**
     * 删除队列对应的topic
     */
    @Override
    public void deleteQueue(String region, String queueName) {
        try {
            String serverKey = ProducerFactory.getRegionServerKey(region);
            KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
            // The region picks the server and its vhost, so the same queue name in another region
            // may name a different topic.
            String topic = ProducerFactory.getTopicAndGroupName(kafkaInfo.getVhost(), queueName);
            KafkaMQTopicUtil.deleteTopic(kafkaInfo, topic);
        } catch (Exception e) {
            // Every failure is rethrown unchecked with the queue name.
            throw new RuntimeException("delete queue error, queueName: " + queueName, e);
        }
    }

    @Override
    public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency,
                                     MessageConsumer messageConsumer, int maxQueueLength) {
        try {
            // The new queue joins the poll thread of its appId, which subscribes to its topic.
            KafkaConsumer standardConsumer = new KafkaConsumer(region, queueName, autoAck, concurrency, messageConsumer, maxQueueLength);
            // A consumer that fails to start is not returned; the error names the queue.
            standardConsumer.start();
            return standardConsumer;
        } catch (Exception e) {
            throw new RuntimeException("start consumer fail,queue=" + queueName, e);
        }
    }

    /**
     * Nothing of its own to release: the admin client is shared with topic creation for the apps
     * still running here.
     */
    @Override
    public void shutdown() {
    }
}
