/*
 * Runs one delivery of a database-stored queue message from claim to outcome. innerHandleDelivery
 * moves the row from RECEIVED to RUNNING, loads and decodes it, and stores it again if its start
 * time is still ahead. Distributed-transaction messages go to _handleDtxDelivery. The rest pass a
 * repeat limit and then _handleDelivery, which restores the request context and checks the tenant,
 * dead-letter and transaction gates. doTraceAndConsume then calls the consumer. Each path settles
 * the message once, through the PigeonAcker, by ack, deny or discard. Static maps shared across
 * threads hold repeat counts and per-queue concurrency and waiting counters, which
 * registConcurrency and removeConcurrency set up and tear down.
 */
package kd.bos.mq.pigeon;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageCommonAcker;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.thread.SetThreadName;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public class PigeonConsumerManager{

    private static final Log LOGGER = LogFactory.getLog(PigeonConsumerManager.class);
    /**
     * Metric counters are static and shared by every queue; each one is bumped at the point where
     * its failure or outcome is detected below.
     */
    private static final Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
    private static final Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
    private static final Counter handlerMessagerErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
    private static final Counter handlerMessagerTranscationRollBackCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
    private static final Counter handlerMessagerTranscationRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
    private static final Counter handlerMessagerRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");
    private static final Counter consumerounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
    private static final Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");


    static Counter getConsumerounter() {
		return consumerounter;
	}

	/**
	 * Keyed by the message inner id and shared by all deliveries, so a message that keeps coming
	 * back accumulates its count here until removed in innerHandleDelivery's finally block.
	 */
	private static final TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<>(300);//消息重复失败跟重试的次数
    /**
     * All three maps are keyed by the queue's real name and filled together by registConcurrency;
     * the default and actual values start equal, while waiting adds the configured wait value on
     * top.
     */
    private static final Map<String, AtomicInteger> queueName2defconcurrencyMap = new ConcurrentHashMap<>();//默认并发数
    private static final Map<String, AtomicInteger> queueName2concurrencyMap = new ConcurrentHashMap<>();//实际并发数
    private static final Map<String, AtomicInteger> queueName2waitingMap = new ConcurrentHashMap<>();//正在等待处理的消息数
    /**
     * The RECEIVED and RUNNING descriptions, returned to callers by getConsumerProcessStatusArray.
     */
    public static final String[] consumerProcessStatusArray = new String[]{MessageStatus.RECEIVED.getDesc(),
            MessageStatus.RUNNING.getDesc()};

    public static void innerHandleDelivery(String bizType, String queue, PigeonMessageDTO pigeonMessageDTO) {
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
        String messageTable = pigeonMessageDTO.getMessageTable();
        // The update is given RECEIVED as the only accepted current status, so it only reports
        // success while the row is still RECEIVED; on false the message is logged and left
        // untouched, with no acker yet created.
        boolean updateFlag = QueueMessageEntityHelper.update(storeDbConfig, pigeonMessageDTO.getId(),
                MessageStatus.RUNNING.getDesc(), new String[]{MessageStatus.RECEIVED.getDesc()});
        if(updateFlag == false){
            ExceptionLogger.log("MQError:updateMessageStatusError,messageTable=" + messageTable + ",queue=" + queue + ",id=" + pigeonMessageDTO.getId());
            return;
        }
        QueueMessageEntity messageEntity = null;
        // Only rows of the GENERAL table are looked up; for any other table the entity stays null
        // and the queryError branch below returns.
        if (messageTable.equals(MessageTable.GENERAL.getDesc())) {
            messageEntity = QueueMessageEntityHelper.query(storeDbConfig, pigeonMessageDTO.getId());
        }
        if (messageEntity == null) {
            ExceptionLogger.log("MQError:queryError,messageTable=" + messageTable + ",queue=" + queue + ",id=" + pigeonMessageDTO.getId());
            return;
        }
        String region = messageEntity.getRegion();
        String messageId = String.valueOf(pigeonMessageDTO.getId());
        int reConsumeTime = messageEntity.getReConsumeTime();
        // The acker is bound to this row id and its reconsume count, and every later branch
        // settles the message through it.
        PigeonAcker acker = new PigeonAcker(storeDbConfig, messageTable, pigeonMessageDTO.getId(), messageId, reConsumeTime);
        Message message;
        // A body that cannot be decoded would fail on every redelivery, so it is discarded rather
        // than denied.
        try {
            message = toMessage(messageEntity.getMsgData());
        } catch (Exception e) {
            acker.discard(messageId);
            decodeMessageErrorCounter.inc();
            ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId=" + messageId + ",queue:" + queue, e);
            return;
        }
        // When renewDelay returns true the message has already been settled, whether re-stored or
        // denied, so nothing else may run.
        if(renewDelay(messageId, message, acker, region, queue)) return;

        Consumer consumer = (Consumer) QueueManager.getConsumers().get(queue);
        MessageConsumer messageConsumer = consumer.getMessageConsumer();
        // Messages with a distributed-transaction id skip the repeat counter below and follow
        // their own received and compensation bookkeeping.
        if(StringUtils.isNotEmpty(message.getKdtxId())) {
            _handleDtxDelivery(region, queue, message, messageId, reConsumeTime, messageConsumer, acker);
            return;
        }
        long messageInnerId = message.getInnerId();
        // An inner id of 0 turns repeat counting off for this message.
        if(messageInnerId != 0) {
            AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
            if (ai == null) {
                ai = new AtomicInteger(0);//begin count
                messageRepeatTimes.put(messageInnerId, ai);
            }
            // getAndIncrement returns the value before the increment, so arrivals 1 to 101 see 0
            // to 100 and pass, and arrival 102 sees 101 and is discarded.
            if (ai.getAndIncrement() > 100) {
                acker.discard(messageId);
                messageRepeatTimes.remove(messageInnerId);
                handlerMessagerRepeateCounter.inc();
                ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId + ",queue=" + queue);
                return;
            }
        }

        try {
            _handleDelivery(region, queue, message, messageId, reConsumeTime, messageConsumer, acker);
        } catch (Exception | Error t) {
            // Only an unsettled message is retried. The try count for the inner id decides: above
            // 30 it is discarded; otherwise the thread waits, e.g. 5 tries park for 5 seconds, and
            // then denies.
            if(!acker.hasDone()) {
                int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
                if (tryTimes > 30) {
                    acker.discard(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId=" + messageId, t);
                    return;
                }
                applyWait(tryTimes);
                acker.deny(messageId);
                ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
                return;
            }
            ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
        } finally {
            // A denied message keeps its repeat count so the next delivery continues from it;
            // acked or discarded ones drop their entry.
            if (!acker.isDenied()) {
                messageRepeatTimes.remove(messageInnerId);
            }
        }
    }

    /**
     * Returns true once the message is handled here: the encoded message is inserted again with
     * its original start time and the current row is discarded. A failed insert denies the row
     * instead. With a start time 2500 ms ahead, remainSeconds is (2500 + 999) / 1000 = 3.
     */
    private static boolean renewDelay(String messageId, Message message, MessageCommonAcker acker, String region, String queue) {
        // Seconds are rounded up, so a start time less than one second ahead is stored again
        // instead of being consumed early.
        int remainSeconds = (int) ((message.getStartDeliverTime() - System.currentTimeMillis() + 999) / 1000);
        // A start time of 0 or less means no delay was requested.
        if(message.getStartDeliverTime() > 0 && remainSeconds > 0){
            try{
                byte[] bytes = MessageSerde.get().encode(message);
                new PigeonPublisher(PigeonmqFactory.getVhost(), region, queue).dbInsert(queue, bytes, new Date(message.getStartDeliverTime()));
                acker.discard(messageId);
            }catch(Exception e){
                acker.deny(messageId);
                ExceptionLogger.log("renew delay for queue "+queue+" error ", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Distributed-transaction path. isManual records whether manual compensation was asked for,
     * and dbTransEnd turns false only when the transaction record is missing. The finally block
     * uses both to decide whether this consumer's part of the transaction may be ended.
     */
    private static void _handleDtxDelivery(String region, String queue, Message message,
                                           String messageId, int reConsumeTime, MessageConsumer messageConsumer, MessageCommonAcker acker) {
        boolean isManual = false;
        boolean dbTransEnd = true;
        DBRoute dbRoute = DBRoute.of(message.getRouteKey());
        // A reconsume count above 0 marks a redelivery and changes which compensation check
        // applies below.
        boolean isResend = reConsumeTime > 0;
        try {
            //trace 记录
            boolean hasRequestContext = createTraceAndRequestContext(message);
            // Without a context the message cannot run, but it is still marked received so the
            // transaction record does not wait on it.
            if (!hasRequestContext) {
                acker.discard(messageId);
                KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
                noRequestContextCounter.inc();
                return;
            }
            //判断是否需要收到自动补偿
            boolean isReceived = KdtxSupport.isReceived(dbRoute, message.getKdtxId(), message.getSeq());
            // First receipt marks it received, and a failed mark denies it so it comes back. An
            // already received first delivery runs only if manual compensation was requested. An
            // already received redelivery is dropped when mqSecondCompensate returns true.
            if (!isReceived) {
                try {
                    // 更新dtx message 状态
                    KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                } catch (Exception e) {
                    acker.deny(messageId);
                    KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "MQError:message update receive statue error, will requeue", true);
                    noRequestContextCounter.inc();
                    return;
                }
            } else if (isResend == false) {
                //如果设置不需要补偿，则丢弃
                isManual = KdtxSupport.isManual(message.getKdtxId(), message.getSeq());
                if (!isManual) {
                    acker.discard(messageId);
                    return;
                }
            } else if (KdtxSupport.mqSecondCompensate(message.getKdtxId(), message.getSeq())) {
                acker.discard(messageId);
                return;
            }
            // When the transaction tag equals the kdtx id, a rolled-back transaction discards the
            // message. A missing xid also discards it, but clears dbTransEnd so the finally block
            // does not end the consumer.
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
            KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), String.format("message[isReceived:%s,isManual:%s] start execute", isReceived, isManual), false);
            RequestContext rc = RequestContext.get();
            // A forbidden tenant or a paused service parks for one second before denying, so a
            // redelivery does not return at once.
            if (isforbiddenTenantCode(rc.getTenantCode())) {
                LockSupport.parkNanos(1000000000L);
                acker.deny(messageId);
                return;
            }
            // The dead-letter publisher receives the acker, so settling the message is left to it.
            if (DLXConfig.isSendDLX(message.getRequestContext())) {
                message.setDLXMessage(true);
                DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId, acker);
                return;
            }
            doTraceAndConsume(region, queue, message, messageId, isResend, messageConsumer, acker);
            if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
                MessageRecord.update(2, message.getInnerId());
            }
        } catch (Exception | Error t) {
            // Only an unsettled message is denied, after a 100 ms wait; one the handler already
            // settled is just logged.
            if (!acker.hasDone()) {
                applyWait(1);
                acker.deny(messageId);
                KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "common exception auto deny,errorMsg:" + t.getMessage(), true);
            }
            ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
        } finally {
            KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "execute finished", false);
            // Ending the consumer needs an ack, or a discard while the transaction record still
            // exists; a denied message stays open for its redelivery.
            if (acker.isAcked() || (acker.isDiscarded() && dbTransEnd)) {
                if (isManual) {
                    KdtxSupport.compensateSuccess(message.getKdtxId(), message.getSeq());
                }
                KdtxSupport.endConsumer(dbRoute, message.getKdtxId());
            }
        }
    }

    /**
     * Gates run in order: request context, tenant block, dead-letter redirect, transaction check;
     * only then is the consumer called. Any exception thrown out of here is handled by
     * innerHandleDelivery.
     */
    public static void _handleDelivery(String region, String queue, Message message,
                                       String messageId, int reConsumeTime, MessageConsumer messageConsumer, MessageCommonAcker acker) {
        //trace 记录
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
        // 消息带有事务标识时，需确认事务已提交且未回滚，否则丢弃或重新入队
        if (!isTransactionSubmit(message, messageId, messageConsumer, acker)) {
            return;
        }

        boolean isResend = reConsumeTime > 0;
        doTraceAndConsume(region, queue, message, messageId, isResend, messageConsumer, acker);
        if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
            MessageRecord.update(2, message.getInnerId());
        }

    }

    /**
     * 判断是否具备消费的条件
     */
    private static boolean isTransactionSubmit(Message message, String messageId, MessageConsumer messageConsumer, MessageCommonAcker acker) {
        // With a transaction tag, the loop checks rollback and xid up to four times, waiting 0,
        // 100 ms and 2 s between checks, about 2.1 s in all. A message already past its timeout
        // gets one check only. A null tag skips every check and returns true.
        String xid = message.getTranscationTag();
        boolean existXid;
        if (xid != null) {
            int loop = -1;//loop times
            int max = 3;
            boolean isMessageTimeout = isMessageTimeout(message);
            while (true) {
                if (TranscationSupport.instance().isRollBack(xid)) {
                    acker.discard(messageId);
                    handlerMessagerTranscationRollBackCounter.inc();
                    return false;
                }
                existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
                // The pre-increment makes loop 0, 1, 2, 3 on successive passes; when it reaches
                // max the loop breaks before waiting again.
                if (max == ++loop || isMessageTimeout) {
                    break;
                }
                applyWait(loop);
                if (existXid) {
                    break;
                }
            }
            // The transaction is still not visible, so waitDeal chooses between retrying and
            // giving up.
            if (!existXid) {
                waitDeal(messageId, message, acker, xid);
                return false;
            }
            String messageRouteKey = message.getRouteKey();
            String consumeRouteKey = messageConsumer.getRouteKey();
            // Without a consumer route key the message's own route key is used for the consumed-id
            // record.
            if(consumeRouteKey == null){
                consumeRouteKey = messageRouteKey;
            }
            // An xid already recorded as consumed under this route means a duplicate delivery,
            // which is discarded.
            if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
                acker.discard(messageId);
                handlerMessagerTranscationRepeateCounter.inc();
                return false;
            }
            String _consumeRouteKey = consumeRouteKey;
            // Runs on ack. It records the xid as consumed under the consumer route and deletes it
            // under the message route. Errors are only logged, because the message itself was
            // already acked.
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

    private static void waitDeal(String messageId, Message message, MessageCommonAcker acker, String xid) {
        // A retry count of -1 selects the try-count strategy; any other value uses the message's
        // own retry count.
        if(message.getRetryTimes() != -1){
            delayStrategy(messageId, message, acker);
        }else{
            timesStrategy(messageId, message, acker, xid);
        }
    }

    private static void delayStrategy(String messageId, Message message, MessageCommonAcker acker){
        int retryTimes = message.getRetryTimes();
        // From the 14th retry count on the message is discarded; below that it is denied for
        // redelivery.
        if(retryTimes >= 14){
            acker.discard(messageId);
        }else{
            acker.deny(messageId);
        }
    }

    private static void timesStrategy(String messageId, Message message, MessageCommonAcker acker, String xid){
        // The try count is keyed by the xid. Above 30 tries, or past the timeout, the message is
        // discarded; otherwise the thread waits, e.g. 4 tries park 4 seconds, and then denies.
        int tryTimes = TranscationSupport.instance().tryTimes(xid);
        if (tryTimes > 30 || isMessageTimeout(message)) {//重试次数过多或消息已超时
            acker.discard(messageId);
            handlerMessagerTranscationRollBackCounter.inc();
            return;
        }
        //等待事务提交
        applyWait(tryTimes);
        acker.deny(messageId);
    }

    private static void doTraceAndConsume(String region, String queue, Message message, String messageId, boolean resend,
                                          MessageConsumer messageConsumer, MessageCommonAcker acker) {
        // The span is closed by try-with-resources even when consumption throws, and its tags let
        // a trace be matched to the message and queue.
        try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true)) {
            span.addTag("messageId", messageId);
            span.addTag("resent", Boolean.toString(resend));
            span.addTag("queue", queue);
            span.addTag("region", region);
            try {
                // The active counters are incremented before the consumer runs and decremented in
                // finally, so each stays balanced whatever onMessage does.
                activeCounter.inc();
                ConsumerStats.incrementActiveCount(queue, messageId);
                messageConsumer.onMessage(message.getBody(), messageId, resend, acker);
                // A consumer that returns without settling gets an automatic ack, which also fires
                // any callback set by isTransactionSubmit.
                if (!acker.hasDone()) {
                    acker.ack(messageId);
                }
            } catch (Exception t) {
                // An exception from an unsettled message leads to a discard, not a deny, so a
                // failing consumer does not see the same message again.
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

    private static boolean isMessageTimeout(Message message) {
        // The property is in seconds and defaults to 300, giving a limit of 300000 ms measured
        // from the message's own time.
        long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;//默认超时时间5分钟

        return System.currentTimeMillis() - message.getMessageTime() > timeout;
    }

    /**
     * 生成traceId，并用消息体中的RequestContext恢复消费线程的上下文
     */
    private static boolean createTraceAndRequestContext(Message message) {
        // A null context returns false before any thread state changes. Otherwise the new trace id
        // goes on the thread name and into the context before it is restored, so the restored
        // context carries it.
        RequestContext rc = message.getRequestContext();
        if (rc == null) return false;
        String traceId = TraceIdUtil.createTraceIdString();
        SetThreadName.setTraceId(traceId);//设置进程线程名，便于问题排查
        rc.setTraceId(traceId);
        RequestContextCreator.restoreForMQ(rc);
        return true;
    }

    /**
     * A count below 1 does not wait, 1 waits 100 ms, and n of 2 or more waits n seconds, e.g. 30
     * waits 30 s. The long multiplier keeps the nanosecond product from overflowing.
     */
    private static void applyWait(int tryTimes) {
        if (tryTimes < 1) {
            return;
        }
        if (tryTimes == 1) {
            //等待100ms
            LockSupport.parkNanos(100000000L);
        } else {
            LockSupport.parkNanos(1000000000L * tryTimes);
        }
    }

    private static Message toMessage(byte[] body) {
        return MessageSerde.get().decode(body);
    }

    private static boolean isforbiddenTenantCode(String tenantCode) {
        // A service paused by the monitor treats every tenant as forbidden.
        if (Instance.isPausedServiceByMonitor()) {
            return true;
        }
        final String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
        if (fbStr == null) {
            return false;
        }
        // Entries may be split by commas or semicolons and match case-insensitively, so "a;B"
        // blocks tenant code "b".
        String[] fbTenantCodes = fbStr.split(",|;");
        if (fbTenantCodes == null) {
            return false;
        }
        for (String fbcode : fbTenantCodes) {
            if (tenantCode.equalsIgnoreCase(fbcode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concurrency is capped at 10, so 20 gives 10, and waiting becomes 10 + 5 = 15 under the
     * default wait value. putIfAbsent means registering a queue again does not reset counters
     * already in use.
     */
    public static void registConcurrency(String queueRealName, int concurrency) {
        final int val = Math.min(concurrency, 10);
        queueName2defconcurrencyMap.putIfAbsent(queueRealName, new AtomicInteger(val));
        queueName2concurrencyMap.putIfAbsent(queueRealName, new AtomicInteger(val));
        int waitVal = getWaitingValue(concurrency);
        queueName2waitingMap.putIfAbsent(queueRealName, new AtomicInteger(val + waitVal));
    }

    public static int getWaitingValue(int concurrency) {
        // Reads the system property mq.pigeon.consumer.concurrency.wait, defaulting to 5.
        return Integer.getInteger("mq.pigeon.consumer.concurrency.wait", 5);
    }

    public static Set<String> getQueueNameSet() {
        // Returns the live key view of the actual-concurrency map, so later registrations and
        // removals show up in it.
        return queueName2concurrencyMap.keySet();
    }

    /**
     * Clears a queue from all three maps together, so the getters below return null for it
     * afterwards.
     */
    public static void removeConcurrency(String queueRealName) {
        LOGGER.info("removeConcurrency,queueRealName:{}", queueRealName);
        queueName2defconcurrencyMap.remove(queueRealName);
        queueName2concurrencyMap.remove(queueRealName);
        queueName2waitingMap.remove(queueRealName);
    }

    public static AtomicInteger mserviceGetDefConcurrency(String queueRealName) {
        return queueName2defconcurrencyMap.get(queueRealName);
    }

    /**
     * Returns the shared AtomicInteger itself, so a caller that changes it changes the queue's
     * live value; null for an unregistered queue.
     */
    public static AtomicInteger getConcurrency(String queueRealName) {
        return queueName2concurrencyMap.get(queueRealName);
    }

    public static AtomicInteger getWaiting(String queueRealName) {
        return queueName2waitingMap.get(queueRealName);
    }

    public static String[] getConsumerProcessStatusArray() {
        return consumerProcessStatusArray;
    }





}
