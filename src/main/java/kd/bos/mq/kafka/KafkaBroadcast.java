/*
 * Delivers broadcast messages over Kafka. registerBroadcastConsumer starts one background thread
 * on a cluster-wide broadcast topic. On app-split instances it starts one more for each hosted app
 * that Configure lists as supporting broadcast, each on that app's own region and topic. Every
 * consumer joins a group named after this instance (plus the appId), so each instance receives
 * every message on its topics. Received payloads go to MessageReceive, and offsets are committed
 * after each non-empty batch. broadcastMessage sends to the shared topic, or to an app's topic on
 * split instances, unless a system property turns broadcasting off.
 */
package kd.bos.mq.kafka;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.broadcast.MessageReceive;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaBroadcast extends Broadcast {

    private static final String BROADCAST_REGION = "broadcast";
    /**
     * Read once at class load: for example, cluster c1 with no debug tag gives broadcast_queue_c1.
     */
    private static final String BROADCAST_QUEUE =
        "broadcast_queue_" + Instance.getClusterName() + System.getProperty("mq.debug.queue.tag", "");
    private static final Log logger = LogFactory.getLog(KafkaBroadcast.class);
    /**
     * Holds the shared consumer under BROADCAST_QUEUE and each app consumer under its appId; it is
     * read only to skip a second registration.
     */
    private static Map<String, KafkaConsumer<String, byte[]>> MQConsumerMap = new ConcurrentHashMap<>(8);


    private static void regist() {

        // The started thread writes the map entry after its consumer exists, not this method, so
        // this check sees a consumer only once that thread has got that far.
        if (MQConsumerMap.get(BROADCAST_QUEUE) != null) {
            return;
        }

        String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
        // This name only labels the thread; the consumer derives its own topic through
        // ProducerFactory.
        String topicName = getTopicName(kafkaInfo.getVhost(), BROADCAST_QUEUE);
        new Thread(() -> {
            // Using the instance id as group id gives each instance its own group, so every
            // instance reads all partitions rather than sharing them.
            KafkaConsumer<String, byte[]> mqConsumer =
                ConsumerFactory.getBroadcastConsumer(BROADCAST_REGION, BROADCAST_QUEUE, Instance.getInstanceId());
            MQConsumerMap.put(BROADCAST_QUEUE, mqConsumer);

            // Polls for up to 100 ms at a time without end; an empty batch skips the commit and
            // polls again.
            while (true) {
                ConsumerRecords<String, byte[]> consumerRecords = mqConsumer.poll(Duration.ofMillis(100));
                if (consumerRecords.isEmpty()) {
                    continue;
                }
                try {
                    for (Iterator<ConsumerRecord<String, byte[]>> iterator = consumerRecords.iterator(); iterator
                        .hasNext();) {
                        ConsumerRecord<String, byte[]> record = iterator.next();
                        try {
                            MessageReceive.instance().onMessage(record.value());
                        } catch (Exception e) {
                            // A message that fails is logged and skipped; the rest of the batch is
                            // still handled and the thread keeps polling.
                            logger.error("kafkaBroadcast onMessage error,topic=" + record.topic(), e);
                        }
                    }
                } finally {
                    // Committing in finally marks the whole batch consumed even when a message
                    // failed, so failed messages are not redelivered.
                    mqConsumer.commitSync();
                }
            }
        }, "kafkaBroadcastConsumer-" + topicName).start();
    }

    /**
     * Per-app twin of regist(): for appId fi and cluster c1, the region is broadcast_fi, the queue
     * is broadcast_queue_c1_fi and the group is the instance id plus _fi, so it reads a topic
     * separate from the shared one.
     */
    private static void regist(String appId) {

        if (MQConsumerMap.get(appId) != null) {
            return;
        }

        String serverKey = ProducerFactory.getRegionServerKey(getAppRegion(appId));

        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
        String topicName = getTopicName(kafkaInfo.getVhost(), getBroadcastQueue(appId));

        new Thread(() -> {
            KafkaConsumer<String, byte[]> mqConsumer = ConsumerFactory.getBroadcastConsumer(getAppRegion(appId),
                getBroadcastQueue(appId), Instance.getInstanceId() + "_" + appId);
            MQConsumerMap.put(appId, mqConsumer);
            while (true) {
                ConsumerRecords<String, byte[]> consumerRecords = mqConsumer.poll(Duration.ofMillis(100));
                if (consumerRecords.isEmpty()) {
                    continue;
                }
                try {
                    for (Iterator<ConsumerRecord<String, byte[]>> iterator = consumerRecords.iterator(); iterator
                        .hasNext();) {
                        ConsumerRecord<String, byte[]> record = iterator.next();
                        try {
                            MessageReceive.instance().onMessage(record.value());
                        } catch (Exception e) {
                            logger.error("kafkaBroadcast onMessage error,appId=" + appId + ",topic=" + record.topic(), e);
                        }
                    }
                } finally {
                    mqConsumer.commitSync();
                }
            }
        }, "kafkaBroadcastConsumer-" + appId + "-" + topicName).start();
    }

    private static String getAppRegion(String appId) {
        return BROADCAST_REGION + "_" + appId;
    }

    private static String getBroadcastQueue(String appId) {
        return BROADCAST_QUEUE + '_' + appId;
    }

    private static String getTopicName(String vhost, String queueName) {
        // Dots become hyphens: vhost v1 and queue broadcast_queue_c1.a give
        // v1_broadcast_queue_c1-a.
        return (vhost + '_' + queueName).replace('.', '-');
    }

    @Override
    public void registerBroadcastConsumer() {
        // The shared consumer is always registered, outside the try, so its failures are not
        // wrapped; non-split instances and instances with no app ids stop after it.
        regist();
        try {
            if (!Instance.isAppSplit()) {
                return;
            }
            String[] appIds = Instance.getAppIds();
            if (appIds == null) {
                return;
            }
            // An app gets a consumer only if this instance hosts it and Configure lists it as
            // supporting broadcast.
            Set<String> supportedAppids = Configure.getSupportBroadcastAppids();
            for (String appId : appIds) {
                if (supportedAppids.contains(appId)) {
                    regist(appId);
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.kafkaException, "can't init KafkaBroadcastConsumer");
        }
    }

    @Override
    public void broadcastMessage(byte[] message) {
        if (broadcastDisable()) {
            return;
        }

        try {
            String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
            KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
            String topicName = getTopicName(kafkaInfo.getVhost(), BROADCAST_QUEUE);
            // send is asynchronous and its result is not awaited, so only failures raised before
            // the record is handed over reach the catch.
            KafkaProducer<String, byte[]> producer = ProducerFactory.getProducer(BROADCAST_REGION, BROADCAST_QUEUE, kafkaInfo);
            ProducerRecord<String, byte[]> record = new ProducerRecord<>(topicName, message);
            producer.send(record);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.kafkaException, "boradcastMessage can't send" + e.getMessage());
        }
    }

    @Override
    public void broadcastMessage(String appId, byte[] message) {

        if (broadcastDisable()) {
            return;
        }

        // This check sits outside the try, so an unsupported appId is reported with the MQ error
        // code, unwrapped, even on instances that are not app-split.
        if (!Configure.getSupportBroadcastAppids().contains(appId)) {
            throw new KDException(BosErrorCode.mqException, "app" + appId + " not support broadcast");
        }
        try {
            // Split instances send to the app's own region and topic, read by the per-app
            // consumers; otherwise the message goes to the shared topic, which every instance's
            // shared consumer reads.
            if (Instance.isAppSplit()) {
                String region = getAppRegion(appId);
                String serverKey = ProducerFactory.getRegionServerKey(region);
                KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);

                KafkaProducer<String, byte[]> producer = ProducerFactory.getProducer(region, getBroadcastQueue(appId), kafkaInfo);
                String topicName = getTopicName(kafkaInfo.getVhost(), getBroadcastQueue(appId));
                ProducerRecord<String, byte[]> record = new ProducerRecord<>(topicName, message);
                producer.send(record);
            } else {
                String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
                KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
                String topicName = getTopicName(kafkaInfo.getVhost(), BROADCAST_QUEUE);
                KafkaProducer<String, byte[]> producer = ProducerFactory.getProducer(BROADCAST_REGION, BROADCAST_QUEUE, kafkaInfo);
                ProducerRecord<String, byte[]> record = new ProducerRecord<>(topicName, message);
                producer.send(record);
            }

        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.kafkaException,
                "boradcastMessage can't send" + ",appid" + appId + ",errorMessage" + e.getMessage());
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property boradcast.disable equals true,
     * ignoring case; if it is unset, broadcasting stays on.
     */
    private boolean broadcastDisable() {
        return Boolean.getBoolean("boradcast.disable");
    }
}
