package kd.bos.mq.kafka;

import java.util.Properties;
import java.util.concurrent.Future;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * One producer shared by the whole process, built when the class loads from the "mq.server"
 * settings, the server KafkaDelayManager creates and names the delay topics on.
 */
public class KafkaDispatchProducer {

    private static KafkaProducer<String, byte[]> DISPATCH_PRODUCER;

    static {
        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo("mq.server");
        Properties properties =  KafkaConfig.getProducerConfig(kafkaInfo);
        DISPATCH_PRODUCER = new KafkaProducer<>(properties);
    }

    /**
     * Asynchronous; errors appear only when the returned Future is read.
     */
    public static Future<RecordMetadata> send(ProducerRecord<String, byte[]> record){
        return DISPATCH_PRODUCER.send(record);
    }



}
