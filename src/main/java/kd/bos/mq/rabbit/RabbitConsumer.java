/*
 * Consumes deliveries from one RabbitMQ queue in one region and passes each decoded message to a
 * MessageConsumer, along with a per-delivery RabbitAcker that settles it. handleDelivery runs the
 * work inline or hands it to a shared thread pool. innerHandleDelivery then decodes the message,
 * re-delays it if its start time lies ahead, and sends messages with a kdtx id to
 * _handleDtxDelivery; all others pass a repeat check and go to _handleDelivery, and both paths end
 * in doTraceAndConsume. A counter of in-flight deliveries is shared by every consumer with the
 * same region and queue, and start and handleShutdownSignal refuse to subscribe while it is above
 * zero.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQImpl;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.delay.RabbitMQDelayManager;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.thread.SetThreadName;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * Extends DefaultConsumer, so the RabbitMQ client calls handleDelivery for each message and
 * handleShutdownSignal when the channel closes.
 */
public class RabbitConsumer extends DefaultConsumer implements Consumer {

    /**
     * Also incremented when recording a kdtx receive fails, not only when a message has no request
     * context.
     */
    private static Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
    private static Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");

    private static Counter handlerMessagerErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
    private static Counter handlerMessagerTranscationRollBackCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
    private static Counter handlerMessagerTranscationRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
    private static Counter handlerMessagerRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");

    /**
     * Incremented once per constructed consumer and never decremented in this class.
     */
    private static Counter consumerounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
    /**
     * Process-wide count of messages currently inside MessageConsumer.onMessage, raised and
     * lowered in doTraceAndConsume.
     */
    private static Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");


    /**
     * Read once at class initialisation; a non-numeric value makes the Integer.parseInt below fail
     * while the class is being initialised.
     */
    private static String maxPoolCount = System.getProperty("mq.consumer.maxpoolsize", "32");

    /**
     * One static pool serves every RabbitConsumer in the process, so slow handlers on one queue
     * hold threads that other queues also draw on.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("RabbitMqAsyncConsumer", 5, Integer.parseInt(maxPoolCount));

    //<region+queueName,activeThreadCount>
    private static Map<String, AtomicInteger> queueActiveCountMap = new ConcurrentHashMap(2);

    /**
     * Same AtomicInteger object as the map entry for region + queue, so consumers built for the
     * same pair share the count, and unfinished work of an earlier consumer blocks a later one
     * from subscribing.
     */
    private final AtomicInteger queueActiveThreadCount;

    private Channel channel;
    private String queue;
    private boolean autoAck;
    private int concurrency;
    private int maxQueueLength;
    private MessageConsumer mc;
    private String region;

    /**
     * Volatile so that a flag change made by start or $$stop on one thread is seen by isStarted on
     * another.
     */
    private volatile boolean isStartedFlag;

    /**
     * Counts receptions per message inner id for this instance only. Entries are removed after
     * processing unless the delivery was denied, so only redeliveries after a deny keep
     * accumulating.
     */
    private TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap(60 * 5);

    private Date startAt;

    /**
     * The channel goes both to DefaultConsumer and to the field. Later changes through setChannel
     * or a restart replace only the field, which is what getChannel and all handling code use.
     */
    public RabbitConsumer(String region, String queue, boolean autoAck, int concurrency, MessageConsumer mc,
                          int maxQueueLength, Channel chanel) {
        super(chanel);
        this.channel = chanel;
        this.region = region;
        this.queue = queue;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        this.maxQueueLength = maxQueueLength;
        // The key is a plain concatenation of region and queue name, with no separator.
        this.queueActiveThreadCount = queueActiveCountMap.computeIfAbsent(region + queue, k -> new AtomicInteger(0));
        consumerounter.inc();
    }

    /**
     * 处理通过实例监测后禁止的租户消息
     */
    private static boolean isforbiddenTenantCode(String tenantCode) {
        // A monitor-paused instance treats every tenant as forbidden. Otherwise the property is
        // re-read on each call, split on commas or semicolons and compared case-insensitively, so
        // "a;B" forbids tenant "b". Callers park for one second and deny.
        if (Instance.isPausedServiceByMonitor()) {
            return true;
        }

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

    @Override
    public Channel getChannel() {
        // Returns the field rather than the superclass channel, so it reflects a channel recreated
        // in handleShutdownSignal.
        return channel;
    }

    public void setChannel(Channel chanel) {
        this.channel = chanel;
    }

    @Override
    public void setConcurrency(int concurrency) {
        // Takes effect only at the next basicQos call in start or a restart; the prefetch of an
        // already-subscribed channel is not changed.
        this.concurrency = concurrency;
    }

    @Override
    public String getRegion() {
        return region;
    }


    @Override
    public String getQueueName() {
        return queue;
    }

    public void setQueue(String queue) {
        // Later declare and subscribe calls use the new name, but queueActiveThreadCount stays
        // bound to the counter for the name given at construction.
        this.queue = queue;
    }


    @Override
    public boolean isAutoAck() {
        return autoAck;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public int getMaxQueueLength() {
        return maxQueueLength;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return mc;
    }

    @Override
    public void start() {
        // Both values are set before the busy check, so they are updated even when the early
        // return below skips subscribing.
        isStartedFlag = true;
        startAt = new Date();
        // Counts deliveries of any consumer sharing this region and queue, including tasks still
        // waiting in the pool. While any remain, the channel is closed instead of being used.
        if (queueActiveThreadCount.get() > 0) {
            ExceptionLogger.warn("rabbitConsumer not start because of activeThread is " + queueActiveThreadCount.get() + ",need " + concurrency + "," + queue);
            try {
                channel.close();
            } catch (Exception e) {
                ExceptionLogger.log("Can't close channel for queue " + queue, e);
            }
            return;
        }
        // Declares the queue with the configured maximum length before subscribing, so
        // basicConsume does not target a missing queue.
        QueueManager.declareIfNeed(channel, region, queue, this.maxQueueLength);
        try {
            // With manual acks, the prefetch count caps this consumer's unacknowledged deliveries
            // and so bounds how many tasks it has in the pool at once. With autoAck true the
            // broker applies no such limit.
            channel.basicQos(concurrency);
            Map<String, Object> argumentMap = new HashMap<>();

            argumentMap.put("kd-instanceId", Instance.getInstanceId());
            argumentMap.put("kd-ip", NetAddressUtils.getLocalIpAddress());
            // The tag depends only on queue and instance id, so a restart subscribes with the same
            // tag. The arguments identify the instance and its local IP address.
            String consumerTag = "kd-" + queue + "-" + Instance.getInstanceId();
            channel.basicConsume(queue, autoAck, consumerTag, false, false, argumentMap, this);
        } catch (IOException e) {
            ExceptionLogger.log("Can't init consumer for queue " + queue, e);
            throw new KDException(e, BosErrorCode.mqException, "Can't init consumer for queue " + queue);
        }
    }

    @Override
    public void $$stop() {
        try {
            // The flag is cleared before close, so the consumer reports stopped even if closing
            // throws.
            isStartedFlag = false;
            channel.close();
        } catch (Exception e) {
            ExceptionLogger.log("error when stop mqchannel" + queue, e);
        }
    }

    @Override
    public boolean isStarted() {
        return isStartedFlag;
    }


    @Override
    public Date getStartAt() {
        return startAt;
    }


    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
            throws IOException {
        // In inline mode the work runs on the client's dispatch thread and the active counter is
        // not touched, so start and restart checks do not see it.
        if (Config.disableParallelConsume())
            innerHandleDelivery(consumerTag, envelope, properties, body);
        else {
            // Delivery is handed off so the client's dispatch thread is not blocked; the counter
            // brackets the work from the hand-off, so start and restart also see deliveries still
            // waiting in the shared pool.
            queueActiveThreadCount.incrementAndGet();
            pool.execute(() -> {
                try {
                    innerHandleDelivery(consumerTag, envelope, properties, body);
                } finally {
                    queueActiveThreadCount.decrementAndGet();
                }
            });
        }
    }

    private void innerHandleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // A fresh acker per delivery. messageId is the delivery tag as text, which is only unique
        // within the channel that delivered it.
        RabbitAcker acker = new RabbitAcker(channel, autoAck);
        String messageId = String.valueOf(envelope.getDeliveryTag());
        Message message;
        try {
            message = toMessage(body);
        } catch (Exception e) {
            // A body that fails to decode is discarded rather than denied, because redelivery
            // would fail the same way.
            acker.discard(messageId);
            decodeMessageErrorCounter.inc();
            ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId=" + messageId + ",queue:" + queue, e);
            return;
        }
        // renewDelay returns true when it has already settled the delivery by republishing or
        // denying.
        if (renewDelay(messageId, message, acker)) return;
        if (StringUtils.isNotEmpty(message.getKdtxId())) {
            _handleDtxDelivery(envelope, message, acker);
            return;
        }
        long messageInnerId = message.getInnerId();
        // Messages with inner id 0 skip repeat counting.
        if (messageInnerId != 0) {
            AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
            if (ai == null) {
                ai = new AtomicInteger(0);
                messageRepeatTimes.put(messageInnerId, ai);
            }

            // getAndIncrement compares the count before this reception. The first delivery sees 0,
            // and the delivery that sees 101, the 102nd reception still held in the cache, is
            // discarded.
            if (ai.getAndIncrement() > 100) {//同一条消息重复收到超过100次，丢弃
                acker.discard(messageId);
                messageRepeatTimes.remove(messageInnerId);
                handlerMessagerRepeateCounter.inc();
                ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId + ",queue=" + queue);
                return;
            }
        }
        try {
            _handleDelivery(consumerTag, envelope, messageId, message, acker);
        } catch (Exception | Error t) {
            // Only an unsettled delivery is retried. The attempt count comes from
            // TranscationSupport keyed by inner id. Above 30 the message is discarded; otherwise
            // this pool thread waits applyWait(tryTimes), e.g. 3 seconds for a count of 3, and
            // then denies.
            if (!acker.hasDone()) {
                int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
                if (tryTimes > 30) {
                    acker.discard(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId=" + messageId, t);
                    return;
                }
                applyWait(tryTimes);
                acker.deny(messageId);
                ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
            } else
                ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
        } finally {
            // Keeping the entry for denied deliveries lets a redelivery continue counting toward
            // the limit of 100 checked above.
            if (!acker.isDenied())//异常的请求记录不能删除
                messageRepeatTimes.remove(messageInnerId);
        }
    }

    private boolean renewDelay(String messageId, Message message, RabbitAcker acker) {
        // remainSeconds rounds up, so a start time less than one second ahead is re-delayed once
        // more instead of being consumed early.
        int remainSeconds = (int) ((message.getStartDeliverTime() - System.currentTimeMillis() + 999) / 1000);
        // The startDeliverTime > 0 guard skips messages without a start time. Truncation toward
        // zero means a start time 500 ms in the past gives (-500+999)/1000 = 0, so the message is
        // consumed. One 1500 ms ahead gives 2 and is re-delayed.
        if (message.getStartDeliverTime() > 0 && remainSeconds > 0) {
            try {
                // The message is republished unchanged, with the same start time, so renewDelay
                // runs again on arrival until remainSeconds drops to 0.
                MetaTime metaTime = DelayControlManager.selectMaxMetaTime(remainSeconds);
                byte[] bytes = MessageSerde.get().encode(message);
                RabbitMQDelayManager.publishDelayMessageConfirmModel(bytes, channel, queue, metaTime);
                // The original delivery is discarded only after the delayed copy was published; a
                // publish failure denies it instead.
                acker.discard(messageId);
            } catch (Exception e) {
                acker.deny(messageId);
                ExceptionLogger.log("renew delay for queue " + queue + " error ", e);
            }
            return true;
        }
        return false;
    }

    private void _handleDtxDelivery(Envelope envelope, Message message, RabbitAcker acker) {
        String messageId = String.valueOf(envelope.getDeliveryTag());
        boolean isReceived = false;
        boolean isManual = false;
        DBRoute dbRoute = DBRoute.of(message.getRouteKey());
        // Set to false only when the business xid is missing, which keeps the finally block from
        // calling endConsumer.
        boolean dbTransEnd = true;
        try {
            boolean hasRequestContext = createTraceAndRequestContext(message);
            if (!hasRequestContext) {
                // Marking the message received even while discarding it means a redelivery takes
                // the already-received branch below.
                acker.discard(messageId);
                KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
                noRequestContextCounter.inc();
                return;
            }
            isReceived = KdtxSupport.isReceived(dbRoute, message.getKdtxId(), message.getSeq());
            if (!isReceived) {
                try {
                    KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                } catch (Exception e) {//更新receive record失败时重新入队消费
                    // A failed receive-record update denies, so the delivery can come back and try
                    // the update again.
                    acker.deny(messageId);
                    KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "MQError:message update receive statue error, will requeue", true);
                    noRequestContextCounter.inc();
                    return;
                }
            } else {
                // A first delivery of an already-received message continues only if it is flagged
                // manual, and that flag later triggers compensateSuccess. A redelivered one is
                // discarded when mqSecondCompensate returns true.
                if (!envelope.isRedeliver()) {
                    if ((isManual = KdtxSupport.isManual(message.getKdtxId(), message.getSeq())) == false) {
                        acker.discard(messageId);
                        return;
                    }
                } else {
                    if (KdtxSupport.mqSecondCompensate(message.getKdtxId(), message.getSeq())) {
                        acker.discard(messageId);
                        return;
                    }
                }
            }
            // When the kdtx id doubles as the business transaction tag, a rolled-back transaction
            // is discarded with endConsumer still run. A missing xid is discarded without it.
            if (message.getKdtxId().equals(message.getTranscationTag())) {//业务代码中xid带过来的事务
                if (TranscationSupport.instance().isRollBack(message.getTranscationTag())) {
                    acker.discard(messageId);
                    return;
                }
                if (!TranscationSupport.instance().existXid(message.getRouteKey(), message.getTranscationTag())) {
                    acker.discard(messageId);
                    dbTransEnd = false;
                    return;
                }
            }

            KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), String.format("message[isReceived:%s,isManual:%s] start execute", isReceived, isManual), false);

            RequestContext rc = RequestContext.get();
            // This check runs after the receive record was written, so a denied message is already
            // marked received when it returns.
            if (isforbiddenTenantCode(rc.getTenantCode())) {
                LockSupport.parkNanos(1 * 1000 * 1000 * 1000L);
                acker.deny(messageId);
                return;
            }
            if (DLXConfig.isSendDLX(message.getRequestContext())) {//发到死信
                message.setDLXMessage(true);
                // The dead-letter publisher receives the acker and settles the delivery itself.
                DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId, acker);
                return;
            }
            doTraceAndConsume(envelope, messageId, message, acker);
            if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
                // Under the DEFAULT strategy, a consumed dead-letter message gets its record
                // updated with status value 2 for its inner id.
                MessageRecord.update(2, message.getInnerId());
            }
        } catch (Exception | Error t) {
            if (!acker.hasDone()) {
                // Waits a fixed 100 ms (applyWait(1)) before denying, unlike the counted waits of
                // the non-kdtx path.
                applyWait(1);
                acker.deny(messageId);
                KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "common exception auto deny," + "errorMsg:" + t.getMessage(), true);
            }
            ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
        } finally {
            KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "execute finished", false);
            // && binds tighter than ||, so this means: acked, or discarded while dbTransEnd is
            // still true.
            if (acker.isAcked() || acker.isDiscarded() && dbTransEnd) {
                if (isManual) {
                    KdtxSupport.compensateSuccess(message.getKdtxId(), message.getSeq());
                }
                //消费者将message_record失败的废弃的消息认为是已经处理过的消息了
                KdtxSupport.endConsumer(dbRoute, message.getKdtxId());
            }
        }

    }

    /**
     * Steps run in order: restore the request context, check the tenant, divert to dead letter,
     * gate on the business transaction, and consume. Each early return leaves the delivery settled
     * through acker, except the forbidden-tenant branch, which denies explicitly.
     */
    public void _handleDelivery(String consumerTag, Envelope envelope, String messageId, Message message, RabbitAcker acker) {
        boolean hasRequestContext = createTraceAndRequestContext(message);
        if (!hasRequestContext) {
            acker.discard(messageId);
            ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
            noRequestContextCounter.inc();
            return;
        }
        RequestContext rc = RequestContext.get();
        if (isforbiddenTenantCode(rc.getTenantCode())) {
            LockSupport.parkNanos(1 * 1000 * 1000 * 1000L);
            acker.deny(messageId);
            return;
        }
        if (DLXConfig.isSendDLX(message.getRequestContext())) {//发到死信
            message.setDLXMessage(true);
            DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId, acker);
            return;
        }
        // When this returns false, isTransactionSubmit or waitDeal has already discarded, denied
        // or republished the delivery.
        if (!this.isTransactionSubmit(messageId, message, acker)) {//如果该事务不能提交，则不能消费记录到队列
            return;
        }
        doTraceAndConsume(envelope, messageId, message, acker);
        if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
            MessageRecord.update(2, message.getInnerId());
        }
    }

    private boolean isTransactionSubmit(String messageId, Message message, RabbitAcker acker) {
        String xid = message.getTranscationTag();
        // Messages without an xid, and all autoAck consumers, skip transaction gating.
        if (xid == null || autoAck) return true;
        // loop starts at -1, so passes wait 0, 100 ms and 2 s and the fourth check ends the loop:
        // at most four existXid checks. A message already past its timeout gets one check.
        int loop = -1;
        int max = 3;
        boolean isMessageTimeout = isMessageTimeout(message);
        boolean existXid;
        do {
            if (TranscationSupport.instance().isRollBack(xid)) {
                acker.discard(messageId);
                handlerMessagerTranscationRollBackCounter.inc();
                return false;
            }
            existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
            // Rollback is checked before existence on every pass, so a rollback seen during the
            // waits still discards the message.
            if (max == ++loop || isMessageTimeout) {
                break;
            }
            applyWait(loop);
        } while (!existXid);
        if (!existXid) {
            waitDeal(messageId, message, acker, xid);
            return false;
        }

        String messageRouteKey = message.getRouteKey();
        String consumeRouteKey = mc.getRouteKey();
        // Without a consumer route key, duplicates are tracked under the message's own route key.
        if (consumeRouteKey == null) consumeRouteKey = messageRouteKey;

        // An xid already recorded as consumed means this transaction's message was handled before,
        // so the duplicate is discarded.
        if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
            acker.discard(messageId);
            handlerMessagerTranscationRepeateCounter.inc();
            return false;
        }
        String _consumeRouteKey = consumeRouteKey;
        // The consumed record and the xid deletion are registered on the acker rather than done
        // here. Their failures are only logged and do not change how the delivery was settled.
        acker.setAckedCallBack(() -> {
            try {
                TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
                TranscationSupport.instance().deleteXid(messageRouteKey, xid);
            } catch (Exception e) {
                ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
            }
        });
        return true;
    }

    private void waitDeal(String messageId, Message message, RabbitAcker acker, String xid) {
        // A retry count of -1 marks messages that are retried by counted denies instead of delay
        // levels.
        if (message.getRetryTimes() != -1)//带重试次数的消息按延迟级别重投，否则按次数重试
            delayStrategy(messageId, message, acker);
        else
            timesStrategy(messageId, message, acker, xid);
    }

    private void delayStrategy(String messageId, Message message, RabbitAcker acker) {
        int retryTimes = message.getRetryTimes();
        // Retries 0 to 13 are republished at level retryTimes + 3, so retry 0 uses level 3 and
        // retry 13 uses level 16. The count is raised before encoding, so the republished copy
        // carries it.
        if (retryTimes >= 14) {
            acker.discard(messageId);
        } else {
            int nextDelayLevel = retryTimes + 3;
            message.setRetryTimes(retryTimes + 1);
            byte[] bytes = MessageSerde.get().encode(message);
            MetaTime delayLevel = MetaTime.genInstanceByLevel(nextDelayLevel);
            // Publishing, and the discard of the original that follows, happen only when MetaTime
            // has an instance for that level.
            if (null != delayLevel) {
                try {
                    RabbitMQDelayManager.publishDelayMessageConfirmModel(bytes, channel, queue, delayLevel);
                    acker.discard(messageId);
                } catch (Exception e) {
                    acker.deny(messageId);
                    ExceptionLogger.log("publishDelayMessageConfirmModel for queue " + queue + " error ", e);
                }
            }
        }
    }

    private void timesStrategy(String messageId, Message message, RabbitAcker acker, String xid) {
        // Attempts are counted per xid. Above 30, or past the message timeout, the message is
        // discarded and counted as a rollback. Otherwise the thread waits, e.g. 2 seconds for a
        // count of 2, and denies.
        int tryTimes = TranscationSupport.instance().tryTimes(xid);
        if (tryTimes > 30 || isMessageTimeout(message)) {
            acker.discard(messageId);
            handlerMessagerTranscationRollBackCounter.inc();
            return;
        }
        applyWait(tryTimes);
        acker.deny(messageId);
    }

    private void doTraceAndConsume(Envelope envelope, String messageId, Message message, RabbitAcker acker) {
        // try-with-resources closes the span even if onMessage throws.
        try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true)) {
            span.addTag("messageId", messageId);
            span.addTag("resent", Boolean.toString(envelope.isRedeliver()));
            span.addTag("queue", queue);
            span.addTag("region", region);
            try {
                activeCounter.inc();
                ConsumerStats.incrementActiveCount(this.queue, messageId);
                this.mc.onMessage(message.getBody(), messageId, envelope.isRedeliver(), acker);
                // onMessage may settle the delivery through the acker; if it returns without doing
                // so, the message is acked here.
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
                ConsumerStats.decrementActiveCount(this.queue, messageId);
            }
        }
    }

    private boolean isMessageTimeout(Message message) {
        // The property is read on every call. The default 300 gives 300 000 ms, so a message whose
        // time lies more than five minutes back counts as timed out.
        long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
        return System.currentTimeMillis() - message.getMessageTime() > timeout;
    }

    private boolean createTraceAndRequestContext(Message message) {
        RequestContext rc = message.getRequestContext();
        // Without a request context nothing is set on the thread, and callers discard the message.
        if (rc == null) return false;
        // Each delivery gets a freshly generated trace id, set on both the thread name and the
        // restored context.
        String traceId = TraceIdUtil.createTraceIdString();
        SetThreadName.setTraceId(traceId);
        rc.setTraceId(traceId);
        RequestContextCreator.restoreForMQ(rc);
        return true;
    }

    private void applyWait(int tryTimes) {
        // Counts below 1 do not wait, 1 waits 100 ms, and n ≥ 2 waits n seconds, e.g. 5 gives 5
        // seconds on the calling thread.
        if (tryTimes < 1) return;
        if (tryTimes == 1) {
            LockSupport.parkNanos(1 * 100 * 1000 * 1000L);
        } else {
            LockSupport.parkNanos(1 * 1000 * 1000 * 1000L * tryTimes);
        }
    }

    @Override
    public void handleShutdownSignal(String consumerTag,
                                     ShutdownSignalException e) {
        super.handleShutdownSignal(consumerTag, e);
        // Only a channel-level close with a non-success reply code triggers a resubscribe. A
        // normal Channel.close, as in $$stop or start, sends REPLY_SUCCESS and is ignored, and so
        // is a connection-level shutdown.
        if (e.getReason() instanceof AMQImpl.Channel.Close) {
            int replyCode = ((AMQImpl.Channel.Close) e.getReason()).getReplyCode();
            if (replyCode != AMQP.REPLY_SUCCESS) {
                // While deliveries of this region and queue are still in flight the consumer stays
                // unsubscribed, and nothing here retries later.
                if (queueActiveThreadCount.get() > 0) {
                    ExceptionLogger.warn("rabbitConsumer not restart because of activeThread is " + queueActiveThreadCount.get() + ",need " + concurrency + "," + queue);
                    return;
                }
                try {
                    // Only the field is replaced; the superclass keeps the closed channel, which
                    // is why getChannel is overridden.
                    this.channel = ChannelFactory.getChannel(this.region);
//receiver latency control
                    this.channel.basicQos(this.concurrency);
                    Map<String, Object> argumentMap = new HashMap<>();
                    argumentMap.put("kd-instanceId", Instance.getInstanceId());
                    argumentMap.put("kd-ip", NetAddressUtils.getLocalIpAddress());
                    String newConsumerTag = "kd-" + queue + "-" + Instance.getInstanceId();
                    this.channel.basicConsume(queue, autoAck, newConsumerTag, false, false, argumentMap, this);
                    startAt = new Date();
                    ExceptionLogger.log("reCreateConsumerChannelForQueue:" + queue, e);
                } catch (Exception e1) {
                    ExceptionLogger.log("Can't init consumer for queue " + this.queue, e1);
                    // The exception is thrown from within the client's shutdown callback after the
                    // failure is logged.
                    throw new KDException(e, BosErrorCode.mqException, "Can't init consumer for queue " + this.queue);
                }
            }
        }
    }

    @FunctionalInterface
    static public interface AckedCallBack {
        void call();
    }

    private Message toMessage(byte[] body) {
        // Decoding errors propagate to innerHandleDelivery, which discards the delivery and counts
        // it.
        return MessageSerde.get().decode(body);
    }
}
