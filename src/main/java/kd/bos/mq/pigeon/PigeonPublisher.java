/*
 * Stores each published message as a row in the region's Pigeon store database instead of sending
 * it to a broker. The publish, publishInDbTranscation and publishDelay variants without a
 * partition key all reach publish0. publish0 applies rate limiting and a grayscale check, wraps
 * the body in a Message with a fresh long id and an MQ request context, encodes it, and hands it
 * to dbInsert inside a new transaction. Publishes made inside a DB transaction need a route key
 * and are either registered with the distributed transaction or recorded through recordMqTrans
 * before the insert. dbInsert picks the normal or the to-do table by looking the queue up in
 * PigeonQueueManager's no-route set, and a static counter of inserted rows feeds a metric gauge.
 */
package kd.bos.mq.pigeon;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

public class PigeonPublisher extends PublisherSupport {

    private static final Log LOGGER = LogFactory.getLog(PigeonPublisher.class);

    /**
     * Shared by every publisher instance: dbInsert adds one per inserted row, and the gauge in the
     * static block reads it and resets it to zero.
     */
    private static final AtomicInteger publishMessageSize = new AtomicInteger(0);

    private static final String PIGEON_TRACE_NAME = "PigeonPublisher";

    private String region;

    private String queueName;

    private String vhost;

    public PigeonPublisher(String vhost, String region, String queueName) {
        super(false);
        this.vhost = vhost;
        this.region = region;
        this.queueName = queueName;
    }

    /**
     * The three transaction hooks do nothing, because publish0 writes each row in its own
     * requiresNew transaction rather than a publisher-level one.
     */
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
        // A delay of -1 means no delay: changeDelayToSchTime maps -1 to the current time.
        publishDelayInDbTranscation(routKey, message, -1);
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        publishDelayInDbTranscation(null, message, seconds);
    }

    private void publishDelayInDbTranscation(String routKey, Object message, int seconds) {
        // A route key already written by the current transaction wins over the caller's. If both
        // are null, publish0 rejects the call.
        String writtenRouteKey = TX.getWrittenRouteKey();
        publish0(message,true, writtenRouteKey == null ? routKey : writtenRouteKey, seconds);
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        publish0(message, false, null, seconds);
    }

    private void publish0(Object message) {
       publish0(message, false, null, -1);
    }

    private void publish0(Object body, boolean indbtrans, String routeKey, int seconds) {
        // 流控埋点
        Limiter.checkAndRecord(SceneCode.MQ.getCode());
        // This check sits outside the try below, so its KDException reaches the caller unwrapped.
        if (!PublisherSupport.isCanPublishMessage(queueName)) {
            throw new KDException(BosErrorCode.mqException,
                    new Object[]{"The current node has been discarded due to grayscale completion,queue name is " + queueName});
        }
        try (TraceSpan span = Tracer.create(PIGEON_TRACE_NAME, "publish0", true)) {
            span.addTag("queueName", queueName);
            TopologyTagInject.setCompentTag(span.getInnerSpan(), "", "Pigeon", "mq");
            // Overwrites the field itself, so later calls and $$publishConfirm use the
            // standardized name.
            queueName = getStandardQueue(queueName);
            String publishQueueName = ConsumerSupport.getAcrossNodePublishQueueNameGray(queueName);
            long messageId = ID.genLongId();
            Message message = toMessage(body, messageId);
            if (indbtrans) {
                // This exception is thrown inside the try, so the caller sees it wrapped in the
                // generic "can't publish" KDException.
                if (routeKey == null) {
                    throw new KDException(BosErrorCode.sQLConnection, new Object[]{"routKey can not be null"});
                }
                // 开启分布式事务时交由分布式事务登记，不直接入库
                if(KdtxSupport.isDtxEnable()) {
                    // Returning here skips the direct insert. The row is written only through the
                    // distributed transaction registration.
                    startDTXAndRegistry(message, routeKey, region, publishQueueName);
                    return;
                }
                // After recording, control falls through to the same encode-and-insert path as a
                // plain publish.
                recordMqTrans(routeKey, message);
            }
            // The delay has to be installed before encoding, so that it is part of the stored
            // bytes and sets getStartDeliverTime for the check below.
            DelayControlManager.installDelayInfo(message, seconds);
            byte[] bytes = MessageSerde.get().encode(message);
            // 校验消息负荷
            checkPayload(bytes, publishQueueName);
            Date schDate = new Date();
            // Example: with seconds = 30, the row gets a sch time 30 s from now. Without a start
            // deliver time, the sch time is now.
            if (message.getStartDeliverTime() > 0) {
                // 如果有定时时间，修正当前这条消息的起始投放时间
                schDate = changeDelayToSchTime(seconds);
            }
            // A new transaction commits the row on its own, independent of any transaction the
            // caller has open.
            try (TXHandle h = TX.requiresNew("PIGEON_INSERT_MESSAGE")) {
                dbInsert(publishQueueName, bytes, schDate);
            }
        } catch (Exception e) {
            LOGGER.error("publish0 error", e);
            throw new KDException(e, BosErrorCode.mqException, new Object[]{"can't publish"});
        }
    }

    /**
     * Example: with seconds = 90, Calendar adds 90 s to now. With -1, the current time is returned
     * unchanged.
     */
    private Date changeDelayToSchTime(int seconds) {
        if (seconds == -1) {
            return new Date();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, seconds);
            return calendar.getTime();
        }
    }

    void dbInsert(String publishQueueName, byte[] bodyBytes, Date schDate) {
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByRegion(region);
        // Queues marked no-route go to the to-do table. The map behind this set is live, so the
        // set is read again on every insert.
        if (!PigeonQueueManager.getNoRouteQueueNameSet().contains(publishQueueName)) {
            QueueMessageEntity entity = new QueueMessageEntity();
            Date date = new Date();
            // The row id is a second generated id, separate from the message's inner id. The appId
            // comes from the queue definition found by real name, and rows start in READY status.
            entity.setId(ID.genLongId()).setVhost(vhost).setQueueName(publishQueueName).setRegion(region)
                    .setAppId(QueueManager.getQueueDefWithRealQueueName(region, publishQueueName).getAppid())
                    .setMsgData(bodyBytes).setStatus(MessageStatus.READY.getDesc()).setCreateTime(date)
                    .setSchTime(schDate);
            QueueMessageEntityHelper.insert(storeDbConfig, entity);
        } else {
            QueueTodoMessageEntity entity = new QueueTodoMessageEntity();
            Date date = new Date();
            entity.setId(ID.genLongId()).setVhost(vhost).setQueueName(publishQueueName).setRegion(region)
                    .setAppId(QueueManager.getQueueDefWithRealQueueName(region, publishQueueName).getAppid())
                    .setMsgData(bodyBytes).setStatus(MessageStatus.READY.getDesc()).setCreateTime(date)
                    .setSchTime(schDate);
            QueueTodoMessageEntityHelper.insert(storeDbConfig, entity);
        }
        publishMessageSize.incrementAndGet();
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        try {
            dbInsert(queueName, message, new Date());
        } catch (Exception e) {
            LOGGER.error("$$publishConfirm error", e);
            throw new KDException(e, BosErrorCode.mqException, new Object[]{"can't publish"});
        }
    }

    /**
     * The request context captured here travels inside the message, so the consumer can rebuild
     * it.
     */
    private Message toMessage(Object body, long messageId) {
        Message message = new Message();
        message.setBody(body);
        message.setMessageTime();
        message.setInnerId(messageId);
        // 把context带到消费端
        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        return message;
    }

    @Override
    public void close() {

    }

    /**
     * All three partition-key variants always throw.
     */
    @Override
    public void publish(Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[]{"SimplePublisher can't publish message with partitionKey directly!"});
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[]{"SimplePublisher can't publishInDbTranscation  with partitionKey directly!"});
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[]{"SimplePublisher can't publishDelay message with appId directly!"});
    }

    static {
        // Each read returns the inserts made since the previous read and clears the count.
        // Example: after 5 inserts, one read gives 5 and the next gives 0.
        MetricSystem.gauge("kd.metrics.mq.pigeon.publish.message.size", () -> {
            Gauger<Integer> metricsObj = new Gauger<Integer>();
            metricsObj.setValueSupplier(() -> publishMessageSize.getAndSet(0));
            return metricsObj;
        });
    }
}
