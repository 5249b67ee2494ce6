/*
 * Publishes messages to one RabbitMQ queue: at once, delayed, inside a database transaction, or
 * with broker confirms. The plain, delayed and DB-transaction paths all end in publish0. It checks
 * rate and gray-release limits and wraps the body in a Message with request context and id. It
 * then hands the message to distributed transaction support, or records it with the DB
 * transaction, or serialises and sends it. Each instance joins a per-thread CloseablePublishers
 * registry on construction and leaves it on close, so publishers left open in a thread can be
 * reported and closed together.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.delay.RabbitMQDelayManager;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.ExceptionUtils;

public class RabbitPublisher extends PublisherSupport {
	private static Log logger = LogFactory.getLog(RabbitPublisher.class);
	private static final String RABBIT_TRACE_NAME = "RabbitPublisher";
	private Channel channel;
	private String queueName;
	private String region;
	private String stack;

	/**
	 * One registry per thread, created on first access.
	 */
	private static ThreadLocal<CloseablePublishers> local = new ThreadLocal<CloseablePublishers>() {
		@Override
		protected CloseablePublishers initialValue() {
			return new CloseablePublishers();
		}
	};

	public RabbitPublisher(Channel channel, String queueName, boolean transactional, String region) {
		super(transactional);
		this.channel = channel;
		this.queueName = queueName;
		this.region = region;
		// Captures the creating call stack so leak warnings can show where an unclosed publisher
		// came from.
		this.stack = ExceptionUtils.getExceptionStackTraceMessage(new Exception());
		CloseablePublishers cp = local.get();
		// The threshold comes from the system property mq.publish.maxsizeinthread, default 20.
		// With 20 publishers already registered in the thread, creating one more logs a warning
		// but still registers it.
		int max = Integer.getInteger("mq.publish.maxsizeinthread", 20);
		if (cp.size() >= max) {
			String message = "MQ publisher leak! More than " + max + " publisher in current thread. ";
			logger.warn(message + "detail:" + cp.toString() + " ,stack:" + cp.getStacks());
		}
		local.get().put(this);
	}

	@Override
	protected void _beginTrans() {
		try {
			channel.txSelect();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, "can't begin transaction", e);
		}
	}

	@Override
	protected void _commitTrans() {
		try {
			channel.txCommit();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, "can't commit transaction", e);
		}
	}

	@Override
	protected void _rollbackTrans() {
		try {
			channel.txRollback();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, "can't rollback transaction", e);
		}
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

	@Override
	public void publishDelayInDbTranscation(Object message, int seconds) {
		publishDelayInDbTranscation(null, message, seconds);
	}

	private void publishDelayInDbTranscation(String routKey, Object message, int seconds) {
		// A route key already written by the current DB transaction overrides the caller's
		// routKey; the caller's key is used only when none was written.
		String writtenRouteKey = TX.getWrittenRouteKey();
		publish0(message, null, true, writtenRouteKey == null ? routKey : writtenRouteKey, seconds);
	}

	@Override
	public void publishDelay(Object message, int seconds) {
		publish0(message, null, false, null, seconds);
	}

	private void publish0(Object message) {
		publish0(message, null, false, null);
	}

	private void publish0(Object message, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
		publish0(message, consumeSynchronizeTag, indbtrans, routeKey, -1);
	}

	private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey, int seconds) {

		// The rate limit and gray switch are checked before any tracing or encoding, and their
		// failures are not wrapped by the catch below.
		Limiter.checkAndRecord(SceneCode.MQ.getCode());
		// 灰度开关
		if (!PublisherSupport.isCanPublishMessage(queueName))
			throw new KDException(BosErrorCode.rabbitmqException, new Object[] {
					"The current node has been discarded due to grayscale completion,queue name is " + queueName });

		try (TraceSpan span = Tracer.create(RABBIT_TRACE_NAME, "publish0", true)) {
			span.addTag("queueName", queueName);
			Connection connection = channel.getConnection();
			TopologyTagInject.setCompentTag(span.getInnerSpan(), connection.getAddress() + ":" + connection.getPort(),
					"RabbitMQ", "mq");
			// Rewrites the field itself to the standard queue name, so later calls on this
			// publisher start from the standard name.
			queueName = PublisherSupport.getStandardQueue(queueName);
			// While graying, the actual target can differ from queueName; every send below uses
			// publishQueueName.
			String publishQueueName = ConsumerSupport.getAcrossNodePublishQueueNameGray(queueName);
			Message message = toMessage(body);
			message.setConsumeSynchronizeTag(consumeSynchronizeTag);
			// A null routeKey is rejected. With distributed transactions on, the message is handed
			// to startDTXAndRegistry and nothing is sent here; otherwise it is recorded with the
			// DB transaction and then sent below.
			if (indbtrans) {
				if (routeKey == null)
					throw new KDException(BosErrorCode.sQLConnection, new Object[] { "routKey can not be null" });
				if (KdtxSupport.isDtxEnable()) {
					startDTXAndRegistry(message, routeKey, region, publishQueueName);
					return;
				}
				recordMqTrans(routeKey, message);
			}

			// seconds is -1 on the non-delayed paths; a message that ends up with a positive
			// start-deliver time goes through the delay manager instead of straight to the queue.
			DelayControlManager.installDelayInfo(message, seconds);
			byte[] bytes = MessageSerde.get().encode(message);
			// The payload is checked after encoding, on the bytes that will actually be sent.
			checkPayload(bytes, publishQueueName);
			if (message.getStartDeliverTime() > 0) {
				MetaTime maxMetaTime = DelayControlManager.selectMaxMetaTime(seconds);
				RabbitMQDelayManager.publishDelayMessage(bytes, Config.reusePublisherChannel() ? PublisherChannels.getChannel(region) : channel, publishQueueName, maxMetaTime);
			} else {
				realPublish(bytes, publishQueueName);
			}
		} catch (Exception e) {
			// Any exception inside the span, from tracing through sending, is logged and rethrown
			// wrapped in a KDException.
			logger.error("publish0 error", e);
			throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "can't publish" });
		}
	}

	private void realPublish(byte[] bytes, String publishQueueName) throws IOException {
		// deliveryMode 2 marks the message persistent, and the empty exchange name selects the
		// default exchange, which routes by queue name.
		AMQP.BasicProperties p = new AMQP.BasicProperties().builder().deliveryMode(2).build();
		// With channel reuse on, the shared per-region channel is looked up on every publish
		// rather than using the channel given to the constructor.
		if (Config.reusePublisherChannel()) {
			Channel c = PublisherChannels.getChannel(region);
			c.basicPublish("", publishQueueName, p, bytes);
		} else {
			channel.basicPublish("", publishQueueName, p, bytes);
		}
	}

	@Override
	public void $$publishConfirm(byte[] message) {
		try {
			AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
			builder.deliveryMode(2);
			AMQP.BasicProperties p = builder.build();

			// The channel is chosen as in realPublish, so a reused channel is looked up again.
			Channel c = Config.reusePublisherChannel() ? PublisherChannels.getChannel(region) : channel;
			// confirmSelect puts the channel into confirm mode so waitForConfirms can learn the
			// broker's acknowledgement.
			c.confirmSelect();
			// Names its target as publish0 does: the standard queue name, mapped across nodes
			// while graying.
			queueName = PublisherSupport.getStandardQueue(queueName);
			c.basicPublish("", ConsumerSupport.getAcrossNodePublishQueueNameGray(queueName), p, message);
			// Waits up to mq.publish.confirm.timeout milliseconds, default 60000; a false result
			// means the broker did not ack, and the publish fails.
			if (!c.waitForConfirms(Long.getLong("mq.publish.confirm.timeout", 60000L)))
				throw new KDException(BosErrorCode.rabbitmqException,
						new Object[] { "publish fail: wait for confirm timeout" });
		} catch (Exception e) {
			logger.error("$$publishConfirm error", e);
			throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "can't publish" });
		}
	}

	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		// Each message carries a fresh MQ request context, a generated long id and its creation
		// time.
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(IDService.get().genLongId());
		message.setMessageTime();
		return message;
	}

	@Override
	public void close() {
		try {
			// Leaves the thread registry before closing the channel; errors from either step are
			// swallowed, so close never throws.
			local.get().remove(this);
			channel.close();
		} catch (Exception e) {

		}
	}

	@Override
	public void publish(Object message, String partitionKey) {
		throw new KDException(BosErrorCode.rabbitmqException,
				new Object[] { "SimplePublisher can't publish message with partitionKey directly!" });
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
		throw new KDException(BosErrorCode.rabbitmqException, new Object[] {
				"SimplePublisher can't publishInDbTranscation  with partitionKey directly!" });
	}

	@Override
	public void publishDelay(Object message, int seconds, String partitionKey) {
		throw new KDException(BosErrorCode.rabbitmqException,
				new Object[] { "SimplePublisher can't publishDelay message with appId directly!" });
	}

	/**
	 * Per-thread set of open publishers, kept as keys of a concurrent map whose values are unused
	 * empty strings.
	 */
	static class CloseablePublishers implements Closeable {
		private Map<RabbitPublisher, String> publishers = new ConcurrentHashMap(2);

		@Override
		public void close() throws IOException {
			// Warns if any publisher is still registered, closes each one while logging and
			// suppressing its errors, then empties the map.
			if (this.publishers.size() > 0)
				RabbitPublisher.logger.warn("MQ publisher leak! detail:" + getStacks());
			this.publishers.forEach((publisher, tag) -> {
				try {
					publisher.close();
				} catch (Exception e) {
					try {
						ExceptionLogger.log("mqchannel close error", e);
					} catch (Throwable e1) {
					}
				}
			});
			this.publishers.clear();
		}

		public void put(RabbitPublisher c) {
			this.publishers.put(c, "");
		}

		public int size() {
			return this.publishers.size();
		}

		public void remove(RabbitPublisher c) {
			this.publishers.remove(c);
		}

		public String getStacks() {
			StringBuilder sb = new StringBuilder();
			AtomicInteger counter = new AtomicInteger(0);
			this.publishers.forEach((publisher, tag) -> {
				// The counter reaches 100 on the 100th entry, so at most 99 publishers are listed,
				// each as queue#region followed by its creation stack.
				if (counter.incrementAndGet() < 100)
					sb.append(publisher.queueName).append("#").append(publisher.region)
							.append(" ,").append(publisher.stack);
			});
			return sb.toString();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			AtomicInteger counter = new AtomicInteger(0);
			// Same 99-entry cap as getStacks, but without the stacks.
			this.publishers.forEach((publisher, tag) -> {
				if (counter.incrementAndGet() < 100)
					sb.append(publisher.queueName).append("#").append(publisher.region)
							.append(" ,");
			});
			return sb.toString();
		}
	}

}
