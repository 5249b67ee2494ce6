/*
 * Decodes each delivered message body and settles it through the acker by ack, discard or deny, so
 * failures inside a consumer still end in a settled message. innerHandleDelivery is the entry
 * point. It drops bodies that cannot be decoded, re-publishes messages whose delivery time is
 * still ahead, and sends messages with a kdtx id down the distributed-transaction path. Everything
 * else goes through the plain path, which may first wait for a local transaction tag. Both paths
 * restore the message's RequestContext with a fresh trace id before calling the consumer through
 * doTraceAndConsume.
 */
package kd.bos.mq.support;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.rocket.RocketAcker;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

import org.apache.rocketmq.client.producer.MQProducer;

/**
 * <p>
 * queue消息的handler管理器,负责在发生未捕捉异常的时候给其兜底,同时处理分布式事务消息相关逻辑
 */
public class ConsumerManager {
	private static final Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
	private static final Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
	private static final Counter handlerMessagerErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
	private static final Counter handlerMessagerTranscationRollBackCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
	private static final Counter handlerMessagerTranscationRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
	private static final Counter handlerMessagerRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");

	private static final Counter consumerounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
	private static final Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");

	/**
	 * Counts deliveries per message inner id. An entry is removed whenever a delivery ends without
	 * a deny, so only repeated denials accumulate here.
	 */
	private static TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<>(300);

	public static Counter getConsumerounter() {
		return consumerounter;
	}

	/**
	 * Control order matters: decode, then the delay check, then the transaction split, then the
	 * repeat guard, then the plain handler. A decode failure is discarded because redelivering the
	 * same bytes cannot succeed.
	 */
	public static void innerHandleDelivery(MessageCommonAcker acker, MessageConsumer mc, String region, String queue,
			String messageId, int reconsumeTimes, byte[] body, String topic) {
		boolean isRetry = reconsumeTimes > 0;
		Message message;
		try {
			message = toMessage(body);
		} catch (Exception e) {
			acker.discard(messageId);
			decodeMessageErrorCounter.inc();
			ExceptionLogger.log("MQError:toMessage exception, auto discard, queue=" + queue + ",messageId=" + messageId,
					e);
			return;
		}

		// A true result means the message was already re-sent with a delay and the original
		// discarded, or else denied.
		if (renewDelay(messageId, message, acker, region, topic))
			return;

		if (StringUtils.isNotEmpty(message.getKdtxId())) {
			_handleDtxDelivery(mc, isRetry, region, queue, messageId, message, acker);
			return;
		}
		long messageInnerId = message.getInnerId();
		// An inner id of 0 skips repeat tracking entirely.
		if (messageInnerId != 0) {
			AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
			if (ai == null) {
				ai = new AtomicInteger(0);
				messageRepeatTimes.put(messageInnerId, ai);
			}
			// getAndIncrement returns the old value, so the discard happens when the old value
			// reaches 101, which is the 102nd counted delivery.
			if (ai.getAndIncrement() > 100) {
				acker.discard(messageId);
				messageRepeatTimes.remove(messageInnerId);
				handlerMessagerRepeateCounter.inc();
				ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId
						+ ",queue=" + queue);
				return;
			}
		}
		try {
			ThreadLifeCycleManager.start();
			_handleDelivery(mc, reconsumeTimes, region, queue, messageId, message, acker, topic);
		} catch (Exception t) {
			if (!acker.hasDone()) {
				// The retry count is keyed by inner id. Above 30 the message is discarded;
				// otherwise the thread sleeps for applyWait(tryTimes), e.g. 5 seconds at try 5,
				// before denying.
				int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
				if (tryTimes > 30) {
					acker.discard(messageId);
					ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId="
							+ messageId, t);
				} else {
					applyWait(tryTimes);
					acker.deny(messageId);
					ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
				}
			} else {
				ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
			}
		} finally {
			ThreadLifeCycleManager.end();
			// A denied message keeps its counter so the next redelivery continues the repeat
			// count.
			if (!acker.isDenied()) {
				messageRepeatTimes.remove(messageInnerId);
			}
		}
	}

	private static boolean renewDelay(String messageId, Message message, MessageCommonAcker acker, String region,
			String topic) {

		// The rounding is up, so under one second of remaining delay is re-delayed once more
		// instead of being consumed early.
		int remainSeconds = (int) ((message.getStartDeliverTime() - System.currentTimeMillis() + 999) / 1000L);
		// A start time of 0 or less means no delay was requested. A start time 2500 ms ahead gives
		// (2500+999)/1000 = 3 seconds and is re-delayed.
		if (message.getStartDeliverTime() <= 0 || remainSeconds <= 0)
			return false;
		try {
			// The remaining seconds pick a delay level. The re-encoded message is published to the
			// same topic at that level, and the current copy is discarded.
			MetaTime metaTime = DelayControlManager.selectMaxMetaTime(remainSeconds);
			byte[] bytes = MessageSerde.get().encode(message);

			String serverKey = ProducerFactory.getRegionServerKey(region);
			RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
			MQProducer producer = ProducerFactory.getProducer(region, topic, rocketInfo);
			org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(topic, "*", bytes);
			rocketMessage.setDelayTimeLevel(metaTime.getLevel());
			producer.send(rocketMessage);
			acker.discard(messageId);
		} catch (Exception e) {
			acker.deny(messageId);
			ExceptionLogger.log("publishDelayMessageConfirmModel for queue " + topic + " error ", e);
		}

		return true;
	}

	/**
	 * isManual and dbTransEnd are read in the finally block. Together with the acker state, they
	 * decide whether the kdtx consumer is marked finished.
	 */
	private static void _handleDtxDelivery(MessageConsumer mc, boolean isRetry, String region, String queue,
			String messageId, Message message, MessageCommonAcker acker) {
		boolean isManual = false;
		boolean dbTransEnd = true;
		final DBRoute dbRoute = DBRoute.of(message.getRouteKey());
		try {
			ThreadLifeCycleManager.start();

			// A message without a request context is still marked received, so the transaction
			// record does not wait for it.
			boolean hasRequestContext = createTraceAndRequestContext(message);
			if (!hasRequestContext) {
				acker.discard(messageId);
				KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
				ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
				noRequestContextCounter.inc();
				return;
			}

			// First delivery marks it received, and a failure there denies it. A non-retry
			// delivery that is already received runs only when marked manual. A retry that is
			// already received is discarded when mqSecondCompensate returns true.
			boolean isReceived = KdtxSupport.isReceived(dbRoute, message.getKdtxId(), message.getSeq());
			if (!isReceived) {
				try {
					KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
				} catch (Exception e) {
					acker.deny(messageId);
					KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
							"MQError:message update receive statue error, will requeue", true);
					noRequestContextCounter.inc();
					return;
				}

			} else if (!isRetry) {
				if (!(isManual = KdtxSupport.isManual(message.getKdtxId(), message.getSeq()))) {
					acker.discard(messageId);
					return;
				}
			} else if (KdtxSupport.mqSecondCompensate(message.getKdtxId(), message.getSeq())) {
				acker.discard(messageId);
				return;
			}

			// This check applies only when the transaction tag equals the kdtx id. A rolled-back
			// tag, or a tag whose xid row does not exist, is discarded. The missing-xid case
			// clears dbTransEnd so the finally block skips endConsumer.
			if (message.getKdtxId().equals(message.getTranscationTag())) {
				if (TranscationSupport.instance().isRollBack(message.getTranscationTag())) {
					acker.discard(messageId);
					return;
				} else if (!TranscationSupport.instance().existXid(message.getRouteKey(), message.getTranscationTag())) {
					acker.discard(messageId);
					dbTransEnd = false;
					return;
				}
			}

			KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
					String.format("message[isReceived:%s,isManual:%s] start execute", isReceived, isManual), false);
			RequestContext rc = RequestContext.get();
			// For a forbidden tenant the thread sleeps 1 second before the deny, which slows the
			// redelivery loop.
			if (isforbiddenTenantCode(rc.getTenantCode())) {
				LockSupport.parkNanos(1000000000L);
				acker.deny(messageId);
				return;
			}
			// When the context is configured for the DLX, the publisher takes over settling the
			// message, and the consumer is not called.
			if (DLXConfig.isSendDLX(message.getRequestContext())) {
				message.setDLXMessage(true);
				DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId, acker);
				return;
			}
			ConsumerStats.incrementActiveCount(queue, messageId);
			doTraceAndConsume(mc, isRetry, messageId, message, acker);
			ConsumerStats.decrementActiveCount(queue, messageId);
			// Under the DEFAULT DLX strategy, a DLX message that has been consumed has its record
			// updated with state 2.
			if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
				MessageRecord.update(2, message.getInnerId());
			}
		} catch (Exception | Error t) {
			if (!acker.hasDone()) {
				applyWait(1);
				acker.deny(messageId);
				KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
						"common exception auto deny,errorMsg:" + t.getMessage(), true);
			}
			ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
		} finally {
			KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "execute finished", false);
			// The consumer is ended only when the message was acked, or was discarded while the
			// transaction still existed. A manual compensation is reported as successful first.
			if (acker.isAcked() || (acker.isDiscarded() && dbTransEnd)) {
				if (isManual)
					KdtxSupport.compensateSuccess(message.getKdtxId(), message.getSeq());
				KdtxSupport.endConsumer(dbRoute, message.getKdtxId());
			}
			ThreadLifeCycleManager.end();
		}
	}

	/**
	 * This is the path for messages without a kdtx id. Exceptions propagate to
	 * innerHandleDelivery, which applies the deny or discard retry policy.
	 */
	private static void _handleDelivery(MessageConsumer mc, int reconsumeTimes, String region, String queue,
			String messageId, Message message, MessageCommonAcker acker, String topic) {
		boolean hasRequestContext = createTraceAndRequestContext(message);
		if (!hasRequestContext) {
			acker.discard(messageId);
			ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
			noRequestContextCounter.inc();
			return;
		}
		RequestContext rc = RequestContext.get();
		if (isforbiddenTenantCode(rc.getTenantCode())) {
			LockSupport.parkNanos(1000000000L);
			acker.deny(messageId);
			return;
		}
		if (DLXConfig.isSendDLX(message.getRequestContext())) {
			message.setDLXMessage(true);
			DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId, acker);
			return;
		}
		// A false result means the message was already settled while waiting for its transaction,
		// or discarded as already consumed.
		if (!isTransactionSubmit(mc, messageId, message, acker, reconsumeTimes, region, topic)) {
			return;
		}
		ConsumerStats.incrementActiveCount(queue, messageId);
		doTraceAndConsume(mc, reconsumeTimes > 0, messageId, message, acker);
		ConsumerStats.decrementActiveCount(queue, messageId);
		if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
			MessageRecord.update(2, message.getInnerId());
		}
	}

	/**
	 * A service paused by the monitor blocks every tenant.
	 */
	private static boolean isforbiddenTenantCode(String tenantCode) {
		if (Instance.isPausedServiceByMonitor()) {
			return true;
		}
		String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
		if (fbStr == null)
			return false;
		// The property lists codes separated by commas or semicolons, and matching ignores case,
		// so "T1;t2" blocks tenant "T2".
		String[] fbTenantCodes = fbStr.split(",|;");
		if (fbTenantCodes == null)
			return false;
		for (String fbcode : fbTenantCodes) {
			if (tenantCode.equalsIgnoreCase(fbcode))
				return true;
		}
		return false;
	}

	private static boolean isTransactionSubmit(MessageConsumer mc, String messageId, Message message,
			MessageCommonAcker acker, int reconsumerTimes, String region, String topic) {
		boolean existXid;
		String xid = message.getTranscationTag();
		if (xid != null) {
			// Existence is checked up to three times. The waits in between are applyWait(1) = 100
			// ms and applyWait(2) = 2 seconds.
			int loop = 0;
			int max = 3;
			do {
				existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
				if (max == ++loop)
					break;
				applyWait(loop);
			} while (!existXid);
			if (!existXid) {
				waitDeal(messageId, message, acker, xid, reconsumerTimes, region, topic);
				return false;
			}
			final String messageRouteKey = message.getRouteKey();

			String consumeRouteKey = mc.getRouteKey();
			if (consumeRouteKey == null)
				consumeRouteKey = messageRouteKey;

			// The consumed-id lookup uses the consumer's route key when it has one and the
			// message's route key otherwise. A hit means this xid was already handled, so the
			// message is discarded.
			if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
				acker.discard(messageId);
				handlerMessagerTranscationRepeateCounter.inc();
				return false;
			}
			final String _consumeRouteKey = consumeRouteKey;
			// The callback runs after an ack. It records the xid as consumed and deletes the
			// pending xid, and any failure is only logged.
			acker.setAckedCallBack(() -> {
				try {
					TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
					TranscationSupport.instance().deleteXid(messageRouteKey, xid);
				} catch (Exception e) {
					ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
				}
			});
		}
		return true;
	}

	private static void waitDeal(String messageId, Message message, MessageCommonAcker acker, String xid,
			int reconsumerTimes, String region, String topic) {
		// A retry count of -1 selects the age-based wait. Any other value uses the broker's
		// reconsume count.
		if (message.getRetryTimes() != -1) {
			delayStrategy(messageId, message, acker, reconsumerTimes, region, topic);
		} else {
			timesStrategy(messageId, message, acker, xid);
		}
	}

	private static void delayStrategy(String messageId, Message message, MessageCommonAcker acker, int reconsumerTimes,
			String region, String topic) {
		// The message is denied until the reconsume count reaches MAX_RETRY_TIMES, and then it is
		// discarded.
		if (reconsumerTimes >= TranscationSupport.MAX_RETRY_TIMES) {
			acker.discard(messageId);
		} else {
			acker.deny(messageId);
		}
	}

	private static void timesStrategy(String messageId, Message message, MessageCommonAcker acker, String xid) {
		int tryTimes = TranscationSupport.instance().tryTimes(xid);
		// A message older than the configured wait is discarded as a rollback. Otherwise the
		// thread waits in proportion to the xid's try count and then denies.
		if (isMessageTimeout(message)) {
			acker.discard(messageId);
			handlerMessagerTranscationRollBackCounter.inc();
		} else {
			applyWait(tryTimes);
			acker.deny(messageId);
		}
	}

	private static boolean isMessageTimeout(Message message) {
		// The property is in seconds and defaults to 300, so the limit defaults to 300000 ms since
		// the message time.
		long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
		return System.currentTimeMillis() - message.getMessageTime() > timeout;
	}

	private static void doTraceAndConsume(MessageConsumer mc, boolean isRetry, String messageId, Message message,
			MessageCommonAcker acker) {
		// The trace span wraps the consumer call, and activeCounter counts calls in progress.
		try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true)) {
			span.addTag("messageId", messageId);
			span.addTag("resent", Boolean.toString(isRetry));
			try {
				activeCounter.inc();
				mc.onMessage(message.getBody(), messageId, isRetry, acker);
				if (acker instanceof RocketAcker) {
					((RocketAcker) acker).setBizInvoked(true);
				}
				// A consumer that returns without settling the message is acked automatically.
				if (!acker.hasDone()) {
					acker.ack(messageId);
				}
			} catch (Exception t) {
				// If the consumer throws before settling, the message is discarded rather than
				// retried.
				if (!acker.hasDone()) {
					acker.discard(messageId);
					handlerMessagerErrorCounter.inc();
					ExceptionLogger.log("MQError:onMessage uncatched exception, auto discard, messageId=" + messageId,
							t);
				} else {
					ExceptionLogger.log("MQError:onMessage uncatched exception, messageId=" + messageId, t);
				} 
			} finally {
				activeCounter.dec();
			} 
		} 
	}

	/**
	 * Each delivery gets a new trace id, which is set on the thread name and the restored
	 * RequestContext.
	 */
	private static boolean createTraceAndRequestContext(Message message) {
		RequestContext rc = message.getRequestContext();
		if (rc == null) {
			return false;
		}
		String traceId = TraceIdUtil.createTraceIdString();
		SetThreadName.setTraceId(traceId);
		rc.setTraceId(traceId);
		RequestContextCreator.restoreForMQ(rc);
		return true;
	}

	/**
	 * A try count of 1 or less waits 100 ms. Higher counts wait that many seconds, e.g. 3 gives 3
	 * seconds.
	 */
	private static void applyWait(int tryTimes) {
		if (tryTimes <= 1) {
			LockSupport.parkNanos(100000000L);
		} else {
			LockSupport.parkNanos(1000000000L * tryTimes);
		}
	}

	private static Message toMessage(byte[] body) {
		return MessageSerde.get().decode(body);
	}
}
