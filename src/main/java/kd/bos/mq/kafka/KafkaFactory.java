/*
 * Builds Kafka-backed publishers for configured queues. A logical queue name is mapped to its real
 * name, checked against the queue definitions, and handed to one private builder. That builder
 * resolves the region's server key and connection info, obtains a producer, declares the queue
 * when needed, and wraps everything in a KafkaPublisher bound to the info's vhost. Partitioned
 * publishers are refused.
 */
package kd.bos.mq.kafka;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

import org.apache.kafka.clients.producer.KafkaProducer;

public class KafkaFactory extends MQFactory {
	private static final Log LOGGER = LogFactory.getLog(KafkaFactory.class);

	/**
	 * A null region is rejected first because the real-name and definition lookups are both keyed
	 * by region. A queue with no definition is an error here; it is not created.
	 */
	public MessagePublisher createSimplePublisher(String region, String queueName) {
		if (region == null) {
			throw new KDException(BosErrorCode.kafkaConfiguration,
					new Object[] { "region cann`t been null: " + region + "/" + queueName });
		}
		String queueRealName = QueueManager.getRealQueueName(region, queueName);
		QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
		if (def == null) {
			throw new KDException(BosErrorCode.kafkaConfiguration,
					new Object[] { "queue not configured for " + region + "/" + queueName });
		} else {
			return _createPublisher(region, queueRealName);
		}
	}

	/**
	 * Expects a real queue name whose definition exists, since its max queue length is read inside
	 * the try. Any failure while declaring or wiring the queue is logged and rethrown as a
	 * kafkaException naming the region and queue.
	 */
	private MessagePublisher _createPublisher(String region, String queueName) {
		String serverKey = ProducerFactory.getRegionServerKey(region);
		KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
		KafkaProducer<String, byte[]> producer = ProducerFactory.getProducer(region, queueName, kafkaInfo);
		try {
			QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueName);
			QueueManager.declareIfNeed(null, region, queueName, def.getMaxQueueLength());
			// Across-node consumption is set up for every region except "schedule".
			if (!"schedule".equals(region)) {
				ConsumerSupport.setAcrossNodeConsume(region, queueName, def);
			}
			return new KafkaPublisher(producer, queueName, region, kafkaInfo.getVhost());
		} catch (Exception e) {
			LOGGER.error("KafkaFactory.createSimplePublisher error", e);
			throw new KDException(e, BosErrorCode.kafkaException,
					new Object[] { "error when create publisher,region:" + region + ",queueName:" + queueName });
		}
	}

	public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
		return _createPublisher(region, realQueueName);
	}

	/**
	 * Defines the queue under the given appid first, so the builder's definition lookup finds it
	 * under the appid-specific real name.
	 */
	public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
		String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
		QueueManager._$defineQueue(region, def, appid);
		return _createPublisher(region, queueRealName);
	}

	/**
	 * Always throws; this factory offers no partitioned publishing.
	 */
	public MessagePublisher createPartitionPublisher(String region, String queue,
			PartitionStrategy partitionStrategy) {
		throw new KDException(BosErrorCode.kafkaException,
				new Object[] { "can't createPartitionPublisher directly!" });
	}

}
