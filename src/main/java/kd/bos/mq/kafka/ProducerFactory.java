/*
 * Caches one Kafka producer per region. It builds a new one when the cached producer is missing or
 * closed, using double-checked locking on the cache map. The closed state is detected by
 * reflectively calling the producer's private throwIfProducerClosed method. Small helpers build a
 * region's server property key and a topic or group name, and read the first bootstrap server from
 * a producer's private config.
 */
package kd.bos.mq.kafka;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;

public class ProducerFactory {

    private static final Log LOGGER = LogFactory.getLog(ProducerFactory.class);

    private static final String PRODUCER_TRACE_NAME = "KafkaProducerFactory";

    /**
     * Keyed by region only, so the KafkaInfo given when a region's producer is built decides that
     * producer's servers.
     */
    private static final Map<String, KafkaProducer<String, byte[]>> appProducers = new ConcurrentHashMap<>(8);

    public static KafkaProducer<String, byte[]> getProducer(String region, String queueName, KafkaInfo kafkaInfo) {
        KafkaProducer<String, byte[]> producer = appProducers.get(region);
        try (TraceSpan span = Tracer.create(PRODUCER_TRACE_NAME, "getProducer", true)) {
            span.addTag("queueName", queueName);
            span.addTag("host", kafkaInfo.getHost());
            // Second check inside the lock stops two threads from each building a producer for the
            // same region.
            if (null == producer || !isProduerAvailable(producer)) {
                synchronized (appProducers) {
                    producer = appProducers.get(region);
                    if (null == producer || !isProduerAvailable(producer)) {
                        Properties producerConfig = KafkaConfig.getProducerConfig(kafkaInfo);
                        producer = new KafkaProducer<>(producerConfig);
                        appProducers.put(region, producer);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including producer construction, is wrapped as a KDException.
            throw new KDException(e, BosErrorCode.kafkaException, "ProducerFactory.getProducer can't get producer" + e.getMessage());
        }

        return producer;
    }

    /**
     * 检查Kafka生产者是否可用
     */
    private static boolean isProduerAvailable(KafkaProducer<String, byte[]> producer) {
        Method throwIfProducerClosedMethod = null;
        try {
            // If the method is not found, every producer counts as unavailable and each call
            // builds a new one.
            throwIfProducerClosedMethod = producer.getClass().getDeclaredMethod("throwIfProducerClosed");
            throwIfProducerClosedMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            LOGGER.error("please check kafka version:{}", e.getMessage());
            return false;
        }

        try {
            // Throws when the producer is closed; the exception is caught and counts as
            // unavailable.
            throwIfProducerClosedMethod.invoke(producer);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String getRegionServerKey(String region) {
        // For example, region r1 with system property mq.server.r1 set returns that key; otherwise
        // the shared mq.server key is returned.
        String serverKey = "mq.server." + region;
        String server = System.getProperty(serverKey);
        if (server != null) {
            return serverKey;
        }
        return "mq.server";
    }

    public static String getTopicAndGroupName(String vhost, String queueName) {
        // For example, vhost a.b and queue q.c give a-b_q-c.
        return (vhost + '_' + queueName).replace('.', '-');
    }

    public static String getBootstrap(KafkaProducer<String, byte[]> producer) {
        Field kafkaConfigField = null;
        try {
            kafkaConfigField = producer.getClass().getDeclaredField("producerConfig");
            kafkaConfigField.setAccessible(true);
            ProducerConfig producerConfig = (ProducerConfig) kafkaConfigField.get(producer);
            // Returns the first configured server; any reflection or config failure gives an empty
            // string.
            return producerConfig.getList("bootstrap.servers").get(0);
        } catch (Exception e) {
            return "";
        }
    }

}
