/*
 * Sends messages for one real queue to Kafka and waits for each send to be acknowledged. Every
 * public send path funnels into the five-argument publish0. It applies rate limiting and the
 * grayscale check, resolves the topic from the region's vhost, and wraps the body in a Message
 * with a fresh request context. The message is then registered with a DB transaction, or sent
 * directly. Messages given a start delivery time go to a delay topic with the target topic in
 * headers; the rest go straight to the producer passed in by the factory. Partition-key variants
 * throw.
 */
package kd.bos.mq.kafka;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaPublisher extends PublisherSupport {
	private static Log logger = LogFactory.getLog(KafkaPublisher.class);
	private final static String KAFKA_TRACE_NAME = "KafkaPublisher";

	private KafkaProducer<String, byte[]> producer;

	private String queueName;
	private String region;
	private String vhost;

	public KafkaPublisher(KafkaProducer<String, byte[]> producer, String queueName, String region, String vhost) {
		super(false);
		this.producer = producer;
		this.queueName = queueName;
		this.region = region;
		this.vhost = vhost;
	}

	/**
	 * The transaction hooks are empty, so begin, commit and rollback have no effect on Kafka
	 * sends.
	 */
	protected void _beginTrans() {

	}

	protected void _commitTrans() {

	}

	protected void _rollbackTrans() {

	}

	public void publish(byte[] message) {
		publish0(message);
	}

	public void publish(String message) {
		publish0(message);
	}

	public void publish(Object message) {
		publish0(message);
	}

	public void publishInDbTranscation(Object message) {
		publishInDbTranscation(null, message);
	}

	public void publishInDbTranscation(String routKey, Object message) {
		publishDelayInDbTranscation(routKey, message, -1);
	}

	/**
	 * A route key already written by the current DB transaction takes precedence over the
	 * caller's; when none is written, routKey is used.
	 */
	private void publishDelayInDbTranscation(String routKey, Object message, int seconds) {
		String writtenRouteKey = TX.getWrittenRouteKey();
		publish0(message, null, true, writtenRouteKey == null ? routKey : writtenRouteKey, seconds);
	}

	@Override
	public void publishDelayInDbTranscation(Object message, int seconds) {
		publishDelayInDbTranscation(null, message, seconds);
	}

	@Override
	public void publishDelay(Object message, int seconds) {
		// A delayed send outside any DB transaction; seconds is handed to DelayControlManager to
		// set the delivery time.
		publish0(message, null, false, null, seconds);
	}

	private void publish0(Object message) {
		publish0(message, null, false, null);
	}

	private void publish0(Object message, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
		// -1 seconds marks an immediate, undelayed send.
		publish0(message, consumeSynchronizeTag, indbtrans, routeKey, -1);
	}

	private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey, int seconds) {
		Limiter.checkAndRecord(SceneCode.MQ.getCode());
		// Fails before any tracing or sending when the superclass check rejects this queue; the
		// error text ties this to a finished grayscale switch on the node.
		if (!isCanPublishMessage(this.queueName)) {
			throw new KDException(BosErrorCode.kafkaException,
					new Object[] {
							"The current node has been discarded due to grayscale completion,queue name is " + queueName });
		}
		try (TraceSpan span = Tracer.create(KAFKA_TRACE_NAME, "publish0", true)) {
			span.addTag("queueName", this.queueName);
			TopologyTagInject.setCompentTag(span.getInnerSpan(), ProducerFactory.getBootstrap(producer), "Kafka",
					"mq");
			// Overwrites the field with the standard name, so later calls start from the
			// normalized queue name.
			this.queueName = getStandardQueue(queueName);
			// The topic is derived from the across-node gray publish name, which can differ from
			// queueName.
			String publishQueueName = ConsumerSupport.getAcrossNodePublishQueueNameGray(this.queueName);
			String topic = getTopicName(publishQueueName);
			Message message = toMessage(body);
			message.setConsumeSynchronizeTag(consumeSynchronizeTag);
			// Inside a DB transaction a route key is mandatory. With distributed transactions
			// enabled, the message is only registered with the branch transaction and is not sent
			// here. Otherwise it is recorded with the transaction and its retry count set to -1
			// before the send below.
			if (indbtrans) {
				if (routeKey == null) {
					throw new KDException(BosErrorCode.sQLConnection, new Object[] { "routKey can not be null" });
				}
				if (KdtxSupport.isDtxEnable()) {
					//	如果开启了Dtx 分支事务，则执行下面的逻辑
					startDTXAndRegistry(message, routeKey, region, publishQueueName);
					return;
				}
				recordMqTrans(routeKey, message);
				message.setRetryTimes(-1);
			}
			DelayControlManager.installDelayInfo(message, seconds);
			byte[] bytes = MessageSerde.get().encode(message);
			checkPayload(bytes, topic);
			//发送到延时队列
			if (message.getStartDeliverTime() > 0) {
				// The delay topic is named after the MetaTime chosen for seconds. The real topic
				// and the start delivery time travel in record headers.
				MetaTime metaTime = DelayControlManager.selectMaxMetaTime(seconds);
				String delayTopicName = KafkaDelayManager.getDelayTopicName(metaTime.getName());
				ProducerRecord<String, byte[]> record = new ProducerRecord(delayTopicName, bytes);
				record.headers().add("targetTopic", topic.getBytes());
				record.headers().add("startDeliverTime", ClassCastUtil.longToBytes(message.getStartDeliverTime()));
				KafkaDispatchProducer.send(record).get();
			} else {
				ProducerRecord<String, byte[]> record = new ProducerRecord(topic, bytes);
				// get() blocks until the broker acknowledges, so send failures surface here and
				// are rethrown as a kafkaException carrying the cause's message.
				producer.send(record).get();
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.kafkaException,
					new Object[] { "can't send,the reason is " + e.getMessage() });
		}
	}

	/**
	 * Sends straight to queueName's topic in this vhost, with no tracing, limiter or delay
	 * handling.
	 */
	public void $$publishConfirm(byte[] message) {
		try {
			ProducerRecord<String, byte[]> record = new ProducerRecord(getTopicName(queueName), message);
			producer.send(record).get();
		} catch (Exception e) {
			logger.error("$$publishConfirm error", e);
			throw new KDException(e, BosErrorCode.kafkaException, new Object[] { "can't publish" });
		}
	}

	@Override
	public void close() {
	}

	/**
	 * Looks up the region's connection info on every call and combines its vhost with the given
	 * queue name.
	 */
	private String getTopicName(String publishQueueName) {
		String serverKey = ProducerFactory.getRegionServerKey(this.region);
		KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
		return ProducerFactory.getTopicAndGroupName(kafkaInfo.getVhost(), publishQueueName);
	}

	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		// Each message gets a random long inner id, which is not checked for uniqueness.
		message.setInnerId(RandomUtils.nextLong());
		return message;
	}

	@Override
	public void publish(Object message, String partitionKey) {
		// Always throws; this simple publisher has no partition routing, and the two overloads
		// below refuse partition keys the same way.
		throw new KDException(BosErrorCode.kafkaException,
				new Object[] { "SimplePublisher can't publish message with partitionKey directly!" });
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
		throw new KDException(BosErrorCode.kafkaException,
				new Object[] { "SimplePublisher can't publishInDbTranscation with partitionKey directly !" });
	}

	@Override
	public void publishDelay(Object message, int seconds, String partitionKey) {
		throw new KDException(BosErrorCode.kafkaException,
				new Object[] { "SimplePublisher can't publishDelay message with partitionKey directly!" });

	}
}
