/*
 * Caches the mapping between real queue names and Kafka topics in static concurrent maps, filled
 * lazily by getTopic. Each new queue records its topic, plus the topic's region, queue name and
 * definition, and adds the topic to its app's set, using "default" for an empty appid. The other
 * lookups only read these maps and return null for unknown keys. removeTopic drops the
 * queue-to-topic entry and the app-set entry but keeps the topic's region, queue and definition
 * entries.
 */
package kd.bos.mq.kafka;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.StringUtils;

public class KafkaTopicManager {
    private static final Log LOGGER = LogFactory.getLog(KafkaTopicManager.class);

    private static Map<String, String> QUEUENAME_TOPIC_MAP = new ConcurrentHashMap<>(64);
    private static Map<String, String> TOPIC_REGION_MAP = new ConcurrentHashMap<>(64);
    private static Map<String, String> TOPIC_QUEUENAME_MAP = new ConcurrentHashMap<>(64);
    private static Map<String, CopyOnWriteArraySet<String>> APPID_TOPICS_MAP = new ConcurrentHashMap<>(64);
    private static Map<String, QueueDef> TOPIC_QUEUEDEF_MAP = new ConcurrentHashMap<>(64);

    /**
     * The queue definition must exist, because its appid groups the topic. A cached topic is
     * returned as is, so a later call for the same queue name with another vhost gets the first
     * topic.
     */
    static String getTopic(String vhost, String region, String queueName) {
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(region, queueName);
        String appId = queueDef.getAppid();
        if (StringUtils.isEmpty(appId)) {
            appId = "default";
        }
        String topic = QUEUENAME_TOPIC_MAP.get(queueName);
        if (StringUtils.isEmpty(topic)) {
            topic = ProducerFactory.getTopicAndGroupName(vhost, queueName);
            QUEUENAME_TOPIC_MAP.put(queueName, topic);
            TOPIC_REGION_MAP.put(topic, region);
            TOPIC_QUEUENAME_MAP.put(topic, queueName);
            TOPIC_QUEUEDEF_MAP.put(topic, queueDef);
            // Created atomically, so two racing threads add their topics to one set.
            CopyOnWriteArraySet<String> topicSet = APPID_TOPICS_MAP.computeIfAbsent(appId, k -> new CopyOnWriteArraySet<>());
            topicSet.add(topic);
        }

        return topic;
    }

    static String getTopicByQueue(String queue) {
        return QUEUENAME_TOPIC_MAP.get(queue);
    }

    static String getRegionByTopic(String topic) {
        return TOPIC_REGION_MAP.get(topic);
    }

    static String getQueueByTopic(String topic) {
        return TOPIC_QUEUENAME_MAP.get(topic);
    }

    static QueueDef getQueueDef(String topic) {
        return TOPIC_QUEUEDEF_MAP.get(topic);
    }

    static CopyOnWriteArraySet<String> getTopicSet(String appId) {
        return APPID_TOPICS_MAP.get(appId);
    }

    /**
     * Expects the appId's set to exist from an earlier getTopic, and returns whether the topic was
     * in it.
     */
    static boolean removeTopic(String appId, String topic) {
        QUEUENAME_TOPIC_MAP.remove(TOPIC_QUEUENAME_MAP.get(topic));

        CopyOnWriteArraySet<String> topicSet = APPID_TOPICS_MAP.get(appId);
        return topicSet.remove(topic);
    }

    /**
     * Gives one consumer group per vhost, region and app; vhost "v", region "r" and an empty appid
     * give "v_r_default".
     */
    static String getGroupId(String vhost, String region, String queueName) {
        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueName);
        String appId = def.getAppid();
        if (StringUtils.isEmpty(appId)) {
            appId = "default";
        }
        return vhost + '_' + region + '_' + appId;
    }
}
