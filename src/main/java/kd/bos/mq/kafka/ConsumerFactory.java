/*
 * Hands out Kafka consumers. getConsumer keeps one consumer per appId in a static map and creates
 * it on first request from the queue's region settings. getBroadcastConsumer builds a new
 * subscribed consumer on every call and makes sure its topic exists. Two more static maps record
 * the poll thread and commit thread registered for each appId, keeping the first one put. The maps
 * are plain HashMaps, and nothing here removes entries.
 */
package kd.bos.mq.kafka;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * 按appId缓存消费者及其拉取、提交线程
 */
public class ConsumerFactory {

    private static final Log LOGGER = LogFactory.getLog(ConsumerFactory.class);
    private static Map<String, Thread> APPID_POLLTHREAD_MAP = new HashMap<>(64);
    private static Map<String, Thread> APPID_COMMITTHREAD_MAP = new HashMap<>(64);
    private static Map<String, KafkaConsumer<String, byte[]>> APPID_CONSUMER_MAP = new HashMap<>(64);

    /**
     * 每个appId，使用1个consumer进行消息的消费
     */
    public static KafkaConsumer<String, byte[]> getConsumer(String region, String queueName) {
        try {
            String serverKey = ProducerFactory.getRegionServerKey(region);
            KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
            QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueName);
            String appId = def.getAppid();//正常不应该为空，这里安全校验一下
            // A queue definition without an appId falls into the shared "default" entry, so all
            // such queues use one consumer.
            if (appId == null) {
                appId = "default";
            }
            // The cache key is the appId alone: the group id comes from whichever queue first
            // created the consumer, and a later queue of the same app gets that consumer with the
            // first queue's group id. No subscription is made here.
            KafkaConsumer<String, byte[]> consumer = APPID_CONSUMER_MAP.get(appId);
            if (consumer == null) {
                Properties consumerConfig = KafkaConfig.getConsumerConfig(kafkaInfo);
                String groupId = KafkaTopicManager.getGroupId(kafkaInfo.getVhost(), region, queueName);
                consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
                // A queue's topic is read by its app's group alone, so where the group has no
                // committed offset yet (a new app or queue) it starts at the first record: a
                // message sent before the group's first fetch is not skipped.
                consumerConfig.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
                consumer = new KafkaConsumer<String, byte[]>(consumerConfig);
                APPID_CONSUMER_MAP.put(appId, consumer);
            }
            return consumer;
        } catch (KDException e) {
            LOGGER.error("ConsumerFactory getConsumer failed:", e);
            throw new KDException(e, BosErrorCode.kafkaException,
                "ConsumerFactory getConsumer failed" + e.getMessage());
        }
    }

    /**
     * The caller chooses the group id and receives a consumer that is not cached here; the topic
     * name comes from the vhost and the queue name.
     */
    public static KafkaConsumer<String, byte[]> getBroadcastConsumer(String region, String queueName, String groupId) {
        try {
            String serverKey = ProducerFactory.getRegionServerKey(region);
            KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
            String topic = ProducerFactory.getTopicAndGroupName(kafkaInfo.getVhost(), queueName);
            Properties consumerConfig = KafkaConfig.getConsumerConfig(kafkaInfo);
            consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
            KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(consumerConfig);
            consumer.subscribe(Collections.singleton(topic));
            // 如果不存在topic，则创建
            int numPartitions = Integer.parseInt(System.getProperty("mq.kafka.topic.partitions", "4"));
            // The topic is created after subscribe, so the subscription precedes topic existence.
            // If creating it throws, the new consumer is closed.
            try {
                KafkaMQTopicUtil.createTopic(kafkaInfo, topic, numPartitions);
            } catch (RuntimeException e) {
                consumer.close();
                throw e;
            }
            return consumer;
        } catch (KDException e) {
            LOGGER.error("ConsumerFactory getBroadcastConsumer failed:", e);
            throw new KDException(e, BosErrorCode.kafkaException,
                "ConsumerFactory getBroadcastConsumer failed" + e.getMessage());
        }
    }

    /**
     * putIfAbsent keeps the first thread registered for an appId; later calls for it are ignored.
     */
    public static void putAppIdPollThread(String appId, Thread thread) {
        APPID_POLLTHREAD_MAP.putIfAbsent(appId, thread);
    }

    /**
     * Returns null when no poll thread has been registered for the appId.
     */
    public static Thread getAppIdPollThread(String appId) {
        return APPID_POLLTHREAD_MAP.get(appId);
    }

    /**
     * Stored in the commit-thread map, with the same first-wins rule as the poll threads.
     */
    public static void putAppIdSubmitThread(String appId, Thread thread) {
        APPID_COMMITTHREAD_MAP.putIfAbsent(appId, thread);
    }

    public static Thread getAppIdSubmitThread(String appId) {
        return APPID_COMMITTHREAD_MAP.get(appId);
    }
}
