/*
 * Publishes messages for one queue to the RocketMQ topic built from the vhost and the queue name.
 * Every supported publish overload funnels into the five-argument publish0, which applies rate
 * limiting and a gray-release check, wraps the body in a Message carrying a request context and a
 * random inner id, and encodes, checks and sends it. Transactional sends first need a route key:
 * under distributed transactions the message is registered instead of sent, and otherwise it is
 * recorded against the route key and then sent right away. Overloads that take a partition key
 * always throw. close shuts the producer down only when producer caching is turned off.
 */
package kd.bos.mq.rocket;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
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
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;

public class RocketPublisher extends PublisherSupport {
	private static Log logger = LogFactory.getLog(RocketPublisher.class);
	private static final String ROCKET_TRACE_NAME = "RocketPublisher";

	private MQProducer producer;
	/**
	 * Rewritten to its standard form on each publish0 call, so later sends and $$publishConfirm
	 * see the standardised name.
	 */
	private String queueName;
	private String region;
	private String vhost;

	public RocketPublisher(MQProducer producer, String queueName, String region, String vhost) {
		super(false);
		this.producer = producer;
		this.queueName = queueName;
		this.region = region;
		this.vhost = vhost;
	}


	@Override
	protected void _beginTrans() {

	}

	@Override
	protected void _commitTrans() {

	}

	@Override
	protected void _rollbackTrans() {

	}

	@Override
	public void publish(byte[] message) {
		publish0(message);

	}

	@Override
	public void publish(String message) {
		publish0(message);
	}

	@Override
	public void publish(Object message) {
		publish0(message);
	}

	@Override
	public void publishInDbTranscation(Object message) {
		publishInDbTranscation(null, message);
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message) {
		publishDelayInDbTranscation(routKey, message, -1);
	}


	/**
	 * A route key already written by the current database transaction takes precedence over the
	 * caller's; if both are null, publish0 fails.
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
		publish0(message, null, false, null, seconds);
	}

	/**
	 * Plain sends pass no sync tag, no transaction, no route key and -1 as seconds.
	 */
	private void publish0(Object message) {
		publish0(message, null, false, null);
	}

	private void publish0(Object message, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
		publish0(message, consumeSynchronizeTag, indbtrans, routeKey, -1);
	}

	private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey, int seconds) {
		//限流处理
		Limiter.checkAndRecord(SceneCode.MQ.getCode());

		//MQ灰度时判断是否可以发送
		if (!isCanPublishMessage(queueName)) {
			throw new KDException(BosErrorCode.rocketmqException, "The current node has been discarded due to grayscale completion,queue name is "+queueName);
		}

		try {
			try (TraceSpan span = Tracer.create(ROCKET_TRACE_NAME, "publish0", true)) {
				span.addTag("queueName", this.queueName);
				// The producer must be a DefaultMQProducer; any other type fails here with an
				// exception that the outer catch wraps.
				DefaultMQProducer tempProducer = (DefaultMQProducer)this.producer;
				TopologyTagInject.setCompentTag(span.getInnerSpan(), tempProducer.getNamesrvAddr(),"RocketMQ","mq");
				queueName = getStandardQueue(queueName);
				// The topic uses the gray-adjusted queue name, while $$publishConfirm uses the
				// plain queue name.
				String publishQueueName = ConsumerSupport.getAcrossNodePublishQueueNameGray(queueName);
				String groupAndTopicName = ProducerFactory.getTopicAndGroupName(this.vhost, publishQueueName);
				Message message = toMessage(body);
				message.setConsumeSynchronizeTag(consumeSynchronizeTag);
				if (indbtrans) {
					if (routeKey == null) {
						// Thrown inside the try, so the caller receives it wrapped in a
						// rocketmqException KDException.
						throw new KDException(BosErrorCode.sQLConnection, "routKey  can  not be null");
					}
					if (KdtxSupport.isDtxEnable()) {
						// Under distributed transactions the message is handed to registration and
						// the method returns before delay info is added, before the payload check
						// and before sending.
						startDTXAndRegistry(message, routeKey, region, publishQueueName);
						return;
					}
					// Without distributed transactions the message is recorded against the route
					// key and then sent at once, like a plain send.
					recordMqTrans(routeKey, message);
				}
				DelayControlManager.installDelayInfo(message, seconds);
				byte[] bytes = MessageSerde.get().encode(message);
				// The size check runs on the encoded bytes, before anything is sent.
				checkPayload(bytes, groupAndTopicName);
				org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(groupAndTopicName, "*", bytes);
				// A positive start time means installDelayInfo set a delay; the broker delay level
				// comes from the MetaTime that DelayControlManager.selectMaxMetaTime picks for the
				// requested seconds.
				if (message.getStartDeliverTime() > 0) {
					MetaTime maxMetaTime = DelayControlManager.selectMaxMetaTime(seconds);
					rocketMessage.setDelayTimeLevel(maxMetaTime.getLevel());
				}
				producer.send(rocketMessage);
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.rocketmqException, "can't send,the reason is " + e.getMessage());
		}

	}

	@Override
	public void $$publishConfirm(byte[] message) {
		try {
			// Sends raw bytes straight to the queue name's topic in this vhost, with no throttling
			// or encoding.
			org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(ProducerFactory.getTopicAndGroupName(this.vhost, queueName), "*", message);
			producer.send(rocketMessage);
		} catch (Exception e) {
			logger.error("$$publishConfirm error", e);
			throw new KDException(e, BosErrorCode.rocketmqException, "can't publish");
		}
	}

	/**
	 * Every message gets an MQ request context for later tracing and an inner id drawn at random
	 * with RandomUtils.nextLong.
	 */
	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		//----对消息后续跟踪必须的属性
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(RandomUtils.nextLong());
		return message;
	}

	@Override
	public void publish(Object message, String partitionKey) {
		throw new KDException(BosErrorCode.rocketmqException, "SimplePublisher can't publish message with partitionKey directly!");
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
		throw new KDException(BosErrorCode.rocketmqException, "SimplePublisher can't publishInDbTranscation with partitionKey directly !");
	}

	@Override
	public void publishDelay(Object message, int seconds, String partitionKey) {
		throw new KDException(BosErrorCode.rocketmqException, "SimplePublisher can't publishDelay message with partitionKey directly!");
	}

	@Override
	public void close() {
		// With the default "true", the producer stays open for reuse. Any value other than "true"
		// (case ignored) makes close shut the producer down.
		String producerCacheEnable = System.getProperty("mq.rocketmq.producer.cache.enable", "true");
		boolean flag = Boolean.parseBoolean(producerCacheEnable);
		if (!flag) {
			producer.shutdown();
		}

	}
}
