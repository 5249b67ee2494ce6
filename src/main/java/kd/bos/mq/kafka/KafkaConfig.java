/*
 * Builds the Kafka client settings for producers, consumers and admin clients from one KafkaInfo.
 * Each builder sets the keys for its own role, then passes the same Properties to putAuthConfig,
 * which adds security keys only when a protocol is configured. Keys and values travel as raw byte
 * arrays, so callers do any encoding themselves. Nothing is shared between calls, and each call
 * returns a new Properties.
 */
package kd.bos.mq.kafka;

import java.util.Properties;

import kd.bos.kafka.KafkaInfo;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.util.StringUtils;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaConfig {

    /**
     * With acks=all and two retries, a send completes only after every in-sync replica holds the
     * record. Both limits of 30000 ms bound how long send waits for metadata or buffer space and
     * how long a request waits for a reply.
     */
    static Properties getProducerConfig(KafkaInfo kafkaInfo) {
        Properties props = new Properties();
        // Properties is a Hashtable and rejects null values, so a null host here throws
        // NullPointerException.
        props.put("bootstrap.servers", kafkaInfo.getHost());
        props.put("key.serializer", ByteArraySerializer.class.getName());
        props.put("value.serializer", ByteArraySerializer.class.getName());
        // The largest request the producer accepts follows the shared payload limit in
        // PublisherSupport.
        props.put("max.request.size", PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE);
        props.put("max.block.ms", "30000");
        props.put("request.timeout.ms", "30000");
        props.put("retries", "2");
        props.put("acks", "all");
        putAuthConfig(kafkaInfo, props);
        return props;
    }

    public static Properties getConsumerConfig(KafkaInfo kafkaInfo) {
        Properties props = new Properties();
        props.put("bootstrap.servers", kafkaInfo.getHost());
        props.put("key.deserializer", ByteArrayDeserializer.class.getName());
        props.put("value.deserializer", ByteArrayDeserializer.class.getName());
        // Offsets are committed only by explicit calls, so a record read but never committed can
        // be delivered again after a restart or rebalance.
        props.put("enable.auto.commit", "false");
        // With no committed offset a new group starts at the log end, so messages sent before its
        // first poll are skipped; the queue consumers (ConsumerFactory.getConsumer) start at the
        // first record instead.
        props.put("auto.offset.reset", "latest");
        // Each poll returns at most 10 records, and a consumer that goes 600000 ms (10 minutes)
        // between polls leaves its group. For example, handling one full batch must average under
        // 60 s per record.
        props.put("max.poll.records", "10");
        props.put("request.timeout.ms", "30000");
        props.put("max.poll.interval.ms", "600000");
        // Topics are created by the module (KafkaMQTopicUtil); a consumer still subscribed to a
        // topic being deleted (gray upgrade) must not bring it back.
        props.put("allow.auto.create.topics", "false");

        putAuthConfig(kafkaInfo, props);
        return props;
    }

    static Properties getAdminConfig(KafkaInfo kafkaInfo) {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", kafkaInfo.getHost());
        props.setProperty("request.timeout.ms", "30000");
        putAuthConfig(kafkaInfo, props);
        return props;
    }

    /**
     * An empty protocol adds no security keys. Any value other than the three handled here adds
     * only security.protocol.
     */
    private static void putAuthConfig(KafkaInfo kafkaInfo, Properties props) {
        if(StringUtils.isEmpty(kafkaInfo.getSecurityProtocol())) {
            return;
        }

        String securityProtocol = kafkaInfo.getSecurityProtocol();
        props.put("security.protocol",securityProtocol);

        if ("SASL_PLAINTEXT".equals(securityProtocol)) {
            props.put("sasl.mechanism",kafkaInfo.getSaslMechanism());
            props.put("sasl.jaas.config",kafkaInfo.getSaslJaasConfig());
            return;
        }

        if ("SASL_SSL".equals(securityProtocol)) {
            props.put("sasl.mechanism",kafkaInfo.getSaslMechanism());
            props.put("sasl.jaas.config",kafkaInfo.getSaslJaasConfig());
            props.put("ssl.truststore.location",kafkaInfo.getSslTruststoreLocation());
            props.put("ssl.truststore.password",kafkaInfo.getSslTruststorePassword());
            props.put("ssl.endpoint.identification.algorithm",kafkaInfo.getSslEndpointIdentificationAlgorithm());
            // Keystore keys are added only when type, location and password are all non-empty;
            // otherwise the client sends no certificate of its own.
            if(StringUtils.isNotEmpty(kafkaInfo.getSslKeystoreType()) &&
                    StringUtils.isNotEmpty(kafkaInfo.getSslKeystoreLocation()) &&
                    StringUtils.isNotEmpty(kafkaInfo.getSslKeystorePassword())){
                props.put("ssl.keystore.type",kafkaInfo.getSslKeystoreType());
                props.put("ssl.keystore.location",kafkaInfo.getSslKeystoreLocation());
                props.put("ssl.keystore.password",kafkaInfo.getSslKeystorePassword());
            }
            return;
        }

        // SSL sets only the truststore location: no password and no keystore.
        if ("SSL".equals(securityProtocol)) {
            props.put("ssl.truststore.location",kafkaInfo.getSslTruststoreLocation());
            return;
        }

    }
}
