/*
 * Consumes messages from one JMS queue through a fixed array of sessions, each with its own
 * listener, and passes each decoded message to a single MessageConsumer. Each bytes message is
 * decoded, then sent either down a distributed-transaction path (when it carries a kdtx id) or a
 * plain path that counts repeat deliveries and checks a local transaction tag. Both paths restore
 * the message's request context, hold back forbidden tenants or a paused instance, may divert to a
 * dead-letter publisher, and finish with a JMSAcker that acks, denies or discards. The static
 * repeat-count map and metric counters are shared by every group in the process.
 */
package kd.bos.mq.jms;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public class JMSSessionGroup {
    private static final String MQ_JMS_SAME_QUEUE_MESSAGE_CONCURRENCY_MAX = "mq.jms.same.queue.message.concurrency.max";
    private static final String MQ_JMS_QUEUE_CONCURRENCY_NOT_LIMIT_REGION = "mq.jms.queue.concurrency.notLimit.region";
	private static Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
	private static Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
	private static Counter handlerMessagerErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
	private static Counter handlerMessagerTranscationRollBackCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
	private static Counter handlerMessagerTranscationRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
	private static Counter handlerMessagerRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");

	private static Counter consumerounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
	private static Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");
	/**
	 * Shared by all groups: counts deliveries per message inner id so a message that keeps coming
	 * back can be dropped; entries are removed on success or discard, or left to expire under the
	 * TimeCacheMap setting of 300.
	 */
	private static TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<>(300);

	private String region;
	private String queue;
	private boolean autoAck;
	private MessageConsumer mc;
	private Session[] sessions;

	/**
	 * Opens one session per unit of concurrency. Unless the region text appears in the not-limit
	 * property (a substring check), the count is capped by the max property, default 4; e.g. a
	 * requested 10 gives 4 sessions, and 0 gives an empty group that consumes nothing.
	 */
	JMSSessionGroup(String region,String queue,boolean autoAck,int concurrency,MessageConsumer mc){
		this.region = region;
		this.queue = queue;
		this.autoAck = autoAck;
		this.mc = mc;
        int maxConcurrency = Integer.getInteger(MQ_JMS_SAME_QUEUE_MESSAGE_CONCURRENCY_MAX, 4);
        String notLimitRegions = System.getProperty(MQ_JMS_QUEUE_CONCURRENCY_NOT_LIMIT_REGION);

        if (StringUtils.isEmpty(notLimitRegions) || !notLimitRegions.contains(region)) {
            concurrency = concurrency > maxConcurrency ? maxConcurrency : concurrency;
        }

		sessions = new Session[concurrency];
		for(int i = 0; i < concurrency; i++){
			sessions[i] = JMSSessionFactory.getSession(region,autoAck);
		}
	}

	/**
	 * Attaches one asynchronous listener to each session, so the queue is read with as many
	 * concurrent deliveries as there are sessions. Call once, after construction; every listener
	 * shares the queue name, ack mode and MessageConsumer of this group.
	 */
	public void startGroupConsumer() throws JMSException {
        for(int i=0; i<sessions.length; i++){
        	final Session session = sessions[i];
            // The declarer is given the session before getDestination, because the destination is
            // resolved through that session.
            JMSQueueDeclare queueDeclarer = (JMSQueueDeclare) QueueDeclare.get("jms");
            queueDeclarer.setSession(session);
            Queue destination = queueDeclarer.getDestination(region, queue);
            String finalQueueName = destination.getQueueName();
            javax.jms.MessageConsumer consumer;
            try {
                if (JMSSessionFactory.enableSelector(region)) {
                    consumer = session.createConsumer(destination, JMSSessionFactory.getSelector(queue));
                } else {
                    consumer = session.createConsumer(destination);
                }
                consumer.setMessageListener(message -> {
					try {
						ThreadLifeCycleManager.start();
						// Only bytes messages carry an encoded body; any other type is
						// acknowledged at once so it is not delivered again.
						if (message instanceof BytesMessage) {
							innerHandleDelivery(session,finalQueueName,autoAck,(BytesMessage) message);
						} else {
							message.acknowledge();
						}
					} catch (JMSException e1) {
						ExceptionLogger.log("MQError:message consume happen error,queue=" + queue,e1);
					}finally {
						ThreadLifeCycleManager.end();
					}
				});
            }catch (RejectedExecutionException e){
            	// If even the first session cannot get a consumer the whole start fails; a later
            	// failure just leaves the group with fewer working sessions.
            	if(i == 0){
            		throw e;
				}
				session.close();// 避免因为线程池耗尽，导致MessageConsumer创建失败，新开启的Session一直抢占连接
			}
        }
    }

    /**
     * Tries to close every session even when one fails, then rethrows only the last failure, so
     * earlier ones are lost.
     */
    public void close() throws JMSException {
		JMSException exception = null;
    	for(int i=0; i < sessions.length; i++){
			try {
				sessions[i].close();
			}catch (JMSException e){
				exception = e;
			}
		}
		if(exception != null){
    		throw exception;
		}
	}

    /**
     * 处理消息
     *
     * @param bytesMessage
     */
    private void innerHandleDelivery(Session session,String finalQueueName,boolean autoAck,BytesMessage bytesMessage) {
        // Decodes the body and chooses the handling path; any failure on the plain path ends in
        // ack, deny or discard through the acker, so the broker never keeps the message
        // unresolved.
        JMSAcker acker = new JMSAcker(session,bytesMessage,autoAck);
        String messageId;
        kd.bos.mq.support.Message message;
        try {
            messageId = bytesMessage.getJMSMessageID();
            byte[] body = JMSMessageUtil.covertBytes(bytesMessage);
            message = toMessage(body);
        } catch (Exception e) {
            // A body that cannot be read or decoded can never succeed, so it is discarded rather
            // than requeued.
            acker.discard("");
            decodeMessageErrorCounter.inc();
            ExceptionLogger.log("MQError:toMessage exception, auto discard, queue:" + queue, e);
            return;
        }
        if (renewDelay()) {
            return;
        }

        // 不支持延迟消息和重复消息判断
        if (StringUtils.isNotEmpty(message.getKdtxId())) {
            // Transactional messages skip the repeat counter below and keep their own bookkeeping
            // in KdtxSupport.
            _handleDtxDelivery(message, acker, bytesMessage);
            return;
        }


        long messageInnerId = message.getInnerId();
        // An inner id of 0 means no id, so such messages are never counted. Otherwise the count is
        // read before incrementing: the first delivery sees 0, and the 102nd delivery within the
        // cache window sees 101 and is discarded.
        if (messageInnerId != 0L) {
            AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
            if (ai == null) {
                ai = new AtomicInteger(0);
                messageRepeatTimes.put(messageInnerId, ai);
            }
            if (ai.getAndIncrement() > 100) {
                acker.discard(messageId);
                messageRepeatTimes.remove(messageInnerId);
                handlerMessagerRepeateCounter.inc();
                ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId + ",queue=" + queue);
                return;
            }
        }
        try {
            _handleDelivery(session,finalQueueName,bytesMessage.getJMSRedelivered(), messageId, message, acker);
        } catch (Exception | Error t) {
            if (!acker.hasDone()) {
                // The try count is tracked per inner id; up to 30 the message is denied after a
                // growing wait, e.g. the 5th try parks 5 seconds before requeue, and past 30 it is
                // discarded.
                int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
                if(tryTimes > 30){
                    acker.discard(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId=" + messageId, t);
                    return;
                }
                applyWait(tryTimes);
                acker.deny(messageId);
                ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
            } else {
                ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
            }
        }finally {
            // A denied message keeps its counter so the next redelivery continues counting; any
            // other outcome resets it.
            if (!acker.isDenied()){
                messageRepeatTimes.remove(messageInnerId);
            }
        }
    }

    private boolean renewDelay() {
        return false;
    }

    /**
     * Handles a message tied to a distributed transaction, recording receipt and progress in
     * KdtxSupport by kdtx id and sequence. A first receipt is marked received; a repeat is run
     * only if it was flagged for manual compensation (not redelivered) or is not already
     * second-compensated (redelivered). The finally block ends the consumer when the message was
     * acked, or discarded while the local transaction was still known.
     */
    private void _handleDtxDelivery(kd.bos.mq.support.Message message, JMSAcker acker, BytesMessage bytesMessage) {
        boolean isManual = false;
		DBRoute dbRoute = DBRoute.of(message.getRouteKey());
		boolean dbTransEnd = true;
        try {
            boolean redeliver = bytesMessage.getJMSRedelivered();
            String messageId = bytesMessage.getJMSMessageID();
            boolean hasRequestContext = createTraceAndRequestContext(message);
            if (!hasRequestContext) {
                acker.discard("");
                // Receipt is recorded even though the message is dropped, so later copies are seen
                // as repeats.
                KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                ExceptionLogger.log("MQError:message has`t requestContext, auto discard,"+ "queueName="+queue);
                noRequestContextCounter.inc();
                return;
            }
            boolean isReceived =  KdtxSupport.isReceived(dbRoute, message.getKdtxId(), message.getSeq());
            if(!isReceived){
                try {
                    KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                }catch (Exception e){
                    // If receipt cannot be stored the message is requeued, so the receipt can be
                    // written on a later delivery.
                    acker.deny("");
					KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
							"MQError:message update receive statue error, will requeue",true);
                    noRequestContextCounter.inc();
                    return;
                }
            }else {
                if(!redeliver){
                    isManual = KdtxSupport.isManual(message.getKdtxId(), message.getSeq());
                    if (!isManual){
                        acker.discard("");
                        return;
                    }
                }else {
                    boolean second = KdtxSupport.mqSecondCompensate(message.getKdtxId(), message.getSeq());
                    if(second){
                        acker.discard("");
                        return;
                    }
                }
            }
            // When the kdtx id is also the local transaction tag, the sending transaction must
            // have committed: a rolled-back tag is dropped, and a missing xid is dropped with
            // dbTransEnd cleared so the finally block does not end the consumer.
            if(message.getKdtxId().equals(message.getTranscationTag())){
                if(TranscationSupport.instance().isRollBack(message.getTranscationTag())){
                    acker.discard("");
                    return;
				}
				if (!TranscationSupport.instance().existXid(message.getRouteKey(), message.getTranscationTag())) {
					acker.discard("");
					dbTransEnd = false;
					return;
				}
			}

			// 此处表示mq消息准备进行处理
			KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
					String.format("message[isReceived:%s,isManual:%s] start execute", isReceived, isManual), false);
            RequestContext rc = RequestContext.get();
            if (isforbiddenTenantCode(rc.getTenantCode())) {
                // A forbidden tenant or paused instance parks this listener thread for one second
                // before requeueing, to slow the redelivery loop.
                LockSupport.parkNanos(1000000000L);
                acker.deny("");
				return;
			}
            // When the dead-letter config selects this request context, the message goes to the
            // dead-letter publisher, which is given the acker and settles the message itself.
            if (DLXConfig.isSendDLX(message.getRequestContext())) {
                message.setDLXMessage(true);
                DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region,queue, message, messageId,acker);
                return;
            }

            doTraceAndConsume(redeliver,messageId,message,acker);
            // A message already routed as dead-letter is marked with status 2 after consuming,
            // under the default strategy only.
            if(message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT){
                MessageRecord.update(2,message.getInnerId());
			}
        } catch (Exception | Error t) {
            if (!acker.hasDone()) {
                // Unexpected failures are requeued after a 100 ms wait, unless the acker was
                // already settled.
                applyWait(1);
                acker.deny("");
				KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
						"common exception auto deny,errorMsg:" + t.getMessage(),true);
            }
            ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny", t);
        }finally {
			KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "execute finished", false);
			if(acker.isAcked() || (acker.isDiscarded() && dbTransEnd)){
				if (isManual){
					KdtxSupport.compensateSuccess(message.getKdtxId(), message.getSeq());
				}
				KdtxSupport.endConsumer(dbRoute, message.getKdtxId());
			}
		}
    }

    /**
     * Plain path: restores the request context, applies the tenant and dead-letter checks, waits
     * for the sending local transaction, then consumes. Each early return has already settled the
     * acker.
     */
    private void _handleDelivery(Session session,String finalQueueName,boolean redeliver, String messageId, kd.bos.mq.support.Message message, JMSAcker acker) {
        boolean hasRequestContext = createTraceAndRequestContext(message);
        if (!hasRequestContext) {
            acker.discard("");
            ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
            noRequestContextCounter.inc();
            return;
        }
		RequestContext rc = RequestContext.get();
        if (isforbiddenTenantCode(rc.getTenantCode())) {
            LockSupport.parkNanos(1000000000L);
			acker.deny("");
			return;
		}
        if (DLXConfig.isSendDLX(message.getRequestContext())) {
            message.setDLXMessage(true);
            DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region,queue, message, messageId,acker);
            return;
        }
        if (!isTransactionSubmit(session,finalQueueName,messageId,message,acker)) {
            return;
        }
        doTraceAndConsume(redeliver, messageId, message, acker);
        if(message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT){
            MessageRecord.update(2,message.getInnerId());
        }
    }

    /**
     * Returns true when the message may be consumed now. With a transaction tag and manual ack,
     * the tag is polled up to four times, with waits of none, 100 ms and 2 s between checks (loop
     * goes 0, 1, 2, then breaks at 3); a rollback found on any poll discards the message.
     */
    private boolean isTransactionSubmit(Session session,String finalQueueName,String messageId,kd.bos.mq.support.Message message, JMSAcker acker) {
        String xid = message.getTranscationTag();
        if(xid != null && !autoAck){
            int loop = -1;
            final int max = 3;
            boolean existXid;
            do{
                if(TranscationSupport.instance().isRollBack(xid)){
                    acker.discard("");
                    handlerMessagerTranscationRollBackCounter.inc();
                    return false;
                }
                existXid = TranscationSupport.instance().existXid(message.getRouteKey(),xid);
                if(max == ++loop){
                    break;
                }
                applyWait(loop);
            }while (!existXid);
            if(!existXid){
                // The xid is still absent after polling, so the message is retried later by delay
                // or by requeue instead of being consumed.
                waitDeal(session,finalQueueName,messageId,message,acker,xid);
                return false;
            }
            final String messageRouteKey = message.getRouteKey();
            String consumeRouteKey = mc.getRouteKey();
            // Without a consumer route key, consumption is recorded under the message's own route
            // key.
            if(consumeRouteKey == null){
                consumeRouteKey = messageRouteKey;
            }
            // A consumed record for this xid means the message was processed before, so the copy
            // is dropped.
            if(TranscationSupport.instance().existConsumedId(consumeRouteKey,xid)){
                acker.discard("");
                handlerMessagerTranscationRepeateCounter.inc();
                return false;
            }
            final String _consumeRouteKey = consumeRouteKey;
            // Runs only when the message is acked: it records the xid as consumed and removes the
            // pending xid; errors are logged only, because the message is already acked.
            acker.setAckedCallBack(()->{
                try {
                    TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
                    TranscationSupport.instance().deleteXid(messageRouteKey,xid);
                }catch (Exception e){
                    ExceptionLogger.log("mq TranscationSupport error of ack", e);
                }
            });
            return true;
        }
        return true;
    }

    /**
     * A retry count of -1 selects requeue with waits; any other value selects republishing with a
     * delay.
     */
    private void waitDeal(Session session,String finalQueueName,String messageId, kd.bos.mq.support.Message message, JMSAcker acker, String xid) {
        if(message.getRetryTimes() != -1){
            delayStrategy(session,finalQueueName,messageId, message, acker);
        }else{
            timesStrategy(messageId,message,acker,xid);
        }
    }

    /**
     * Republishes a copy with the retry count raised by one at delay level retryTimes + 3 (retry 0
     * uses level 3), then discards the original. From retry 13 on, the message is discarded
     * instead. The level's milliseconds are passed in whole seconds.
     */
    private void delayStrategy(Session session,String finalQueueName,String messageId,kd.bos.mq.support.Message message,JMSAcker acker) {
        int retryTimes = message.getRetryTimes();
        if(retryTimes >= 13){
            acker.discard(messageId);
        }else{
            int nextDelayLevel = retryTimes + 3;
            message.setRetryTimes(retryTimes+1);
            byte[] bytes = MessageSerde.get().encode(message);
            MetaTime delayLevel = MetaTime.genInstanceByLevel(nextDelayLevel);
            if (delayLevel != null){
                try {
					BytesMessage bytesMessage = session.createBytesMessage();
					bytesMessage.writeBytes(bytes);
					JMSDelayManager.publishDelayMessage(bytesMessage,delayLevel.getMillis() / 1000, region,finalQueueName, queue);
                    acker.discard(messageId);
                } catch (Exception e) {
                    // If publishing fails the original is requeued, so the message is not lost.
                    acker.deny(messageId);
                    ExceptionLogger.log("publishDelayMessageConfirmModel for queue " + queue + " error ", e);
                }
            }
        }
    }

    private void timesStrategy(String messageId, kd.bos.mq.support.Message message, JMSAcker acker,String xid) {
        // The try count is tracked per xid; beyond 30 tries, or once the message is older than the
        // wait time, the transaction is treated as rolled back and the message is dropped.
        int tryTimes = TranscationSupport.instance().tryTimes(xid);
        if(tryTimes > 30 || isMessageTimeout(message)){
            acker.discard(messageId);
            handlerMessagerTranscationRollBackCounter.inc();
            return ;
        }
        applyWait(tryTimes);
        acker.deny(messageId);
    }

    /**
     * Runs the consumer inside a trace span and active-count bookkeeping. If onMessage returns
     * without settling the acker the message is acked; if it throws an Exception, an unsettled
     * message is discarded, not requeued. An Error is not caught here and reaches the caller's
     * handler.
     */
    private void doTraceAndConsume(boolean redeliver, String messageId, kd.bos.mq.support.Message message, JMSAcker acker) {
		try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true)) {
			span.addTag("messageId", messageId);
			span.addTag("resent", Boolean.toString(redeliver));
			span.addTag("queue", queue);
			span.addTag("region", region);
			try {
				activeCounter.inc();
				ConsumerStats.incrementActiveCount(queue, messageId);
				mc.onMessage(message.getBody(), messageId, redeliver, acker);
				if (!acker.hasDone()) {
					acker.ack(messageId);
				}
			} catch (Exception t) {
				if (!acker.hasDone()) {
					handlerMessagerErrorCounter.inc();
					ExceptionLogger.log("MQError:onMessage uncatched exception, auto discard, messageId=" + messageId, t);
					acker.discard(messageId);
				} else {
					ExceptionLogger.log("MQError:onMessage uncatched exception, messageId=" + messageId, t);
				}
			} finally {
				activeCounter.dec();
				ConsumerStats.decrementActiveCount(queue, messageId);
			}
		}
	}

    private boolean isMessageTimeout(kd.bos.mq.support.Message message) {
        // The property is in seconds, default 300, and becomes milliseconds to compare with the
        // message timestamp.
        final long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
        return System.currentTimeMillis() - message.getMessageTime() > timeout;
    }

    /**
     * A fresh trace id is set on the message's own context before it is restored onto the current
     * thread, so each delivery is traced separately.
     */
    private boolean createTraceAndRequestContext(kd.bos.mq.support.Message message) {

        RequestContext rc = message.getRequestContext();
        if (rc == null) {
            return false;
        }

        /**
         * 在此创建一个traceId
         */
        String traceId = TraceIdUtil.createTraceIdString();
        rc.setTraceId(traceId);

        RequestContextCreator.restoreForMQ(rc);
        return true;
    }

    /**
     * Backoff before requeue: values below 1 do not wait, 1 waits 100 ms, and n waits n seconds,
     * e.g. 30 waits 30 seconds. The product is computed as long, so it does not overflow.
     */
    private void applyWait(int tryTimes) {
        if (tryTimes < 1) {
            return;
        }
        if (tryTimes == 1) {
            LockSupport.parkNanos(100000000L);
        } else {
            LockSupport.parkNanos(1000000000L * tryTimes);
        }
    }

    private kd.bos.mq.support.Message toMessage(byte[] body) {
        return MessageSerde.get().decode(body);
    }

    /**
     * A paused instance blocks every tenant. Otherwise the property holds codes split on commas or
     * semicolons and compared case-insensitively, so "t1;T2" blocks both t1 and t2.
     */
    private static boolean isforbiddenTenantCode(String tenantCode) {
        //实例暂停消费
        if (Instance.isPausedServiceByMonitor()) {
            return true;
        }
        //禁止消费的租户编码
        String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
        if (fbStr == null)
            return false;
        String[] fbTenantCodes = fbStr.split(",|;");
        if (fbTenantCodes == null)
            return false;
        for (String fbcode : fbTenantCodes) {
            if (tenantCode.equalsIgnoreCase(fbcode))
                return true;
        }
        return false;
    }


}
