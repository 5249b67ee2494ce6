/*
 * Declares Kafka topics for queues and builds their consumers. On class load, when the mq.server
 * property names a Kafka server and consumers are to be initialized, it joins the
 * "KafkaDelayManagerElect" election and starts KafkaDelayManager on the node that becomes master.
 * queueDeclare maps the real queue name to a vhost topic and creates it with a partition count.
 * getConsumer wraps the consumer definition's settings in a KafkaConsumer.
 */
package kd.bos.mq.kafka;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

public class KafkaQueueDeclare implements QueueDeclare {
	private static final Log LOGGER = LogFactory.getLog(KafkaQueueDeclare.class);

	static {
		String mqServer = System.getProperty("mq.server");
		Properties properties = new Properties();
		try {
			// mq.server holds properties text such as type=kafka. A parse error is ignored and
			// leaves the properties empty, so no election starts.
			properties.load(new StringReader(mqServer));
		} catch (IOException e) {
		}
		if (properties.containsKey("type") && properties.getProperty("type").equals("kafka")) {
			if (!ConfigForInitConsumer.isNotInitConsumer()) {
				Elector elector = ElectFactory.getElector("KafkaDelayManagerElect");
				elector.registerListener(new ElectorListener() {

					@Override
					public void notifyMaster() {
						// Only the master node runs the delay manager; losing mastership does
						// nothing here.
						KafkaDelayManager.start();
					}

					@Override
					public void notifyLostMaster() {
					}

				});
				elector.start();
			}
		}
	}

	/**
	 * 在当前环境创建队列
	 * 
	 * @param region
	 *            区域
	 * @param queueRealName
	 *            物理队列名
	 * @param isDuration
	 *            持久化类型
	 * @param args
	 *            队列声明参数
	 */
	public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
		String serverKey = ProducerFactory.getRegionServerKey(region);
		KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
		QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
		String topic = ProducerFactory.getTopicAndGroupName(kafkaInfo.getVhost(), queueRealName);
		// Partitions default to 4 through a system property. Sequential queues get one partition,
		// because Kafka keeps order only within a partition.
		int numPartitions = Integer.parseInt(System.getProperty("mq.kafka.topic.partitions", "4"));
		if(def.isSequential()) {
			numPartitions=1;
		}
		KafkaMQTopicUtil.createTopic(kafkaInfo, topic, numPartitions);
		LOGGER.info("create topic success!,topic=" + topic);
	}

	/**
	 * 创建队列的消费者
	 * 
	 * @param region
	 *            区域
	 * @param queueName
	 *            队列
	 * @param queueDef
	 *            队列定义
	 * @param consumerDef
	 *            消费定义
	 * @param mc
	 *            消息消费者
	 */
	public KafkaConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
			MessageConsumer mc) {
		// Concurrency is derived from the consumer definition by QueueManager, and the queue's max
		// length is passed on to the consumer.
		int concurrency = QueueManager.getConcurrency(consumerDef);
		KafkaConsumer consumer = new KafkaConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc,
				queueDef.getMaxQueueLength());
		return consumer;
	}

}
