/*
 * Base class for message publishers that provides shared publish-side helpers: per-app switches
 * that block publishing or redirect it to mapped queue names, a configurable payload size limit,
 * and MQ transaction records tied to the current database transaction. recordMqTrans tags a
 * message with a fresh transaction id. Once per database transaction, it also registers a listener
 * that drops the tracking list on commit, or rolls every recorded id back on rollback.
 * startDTXAndRegistry instead registers the message with a distributed-transaction context. The
 * static maps are shared by all subclasses and threads.
 */
package kd.bos.mq.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public abstract class PublisherSupport implements MessagePublisher {

    private static Log logger = LogFactory.getLog(PublisherSupport.class);

    /**
     * Per-app publish switch. An app missing from the map may publish, and entries are only ever
     * added as false.
     */
    private static Map<String, Boolean> messageSendController = new ConcurrentHashMap<>(8);
    /**
     * Per-app redirect switch, read by getStandardQueue; a missing app means no redirect.
     */
    private static Map<String, Boolean> messageChangeController = new ConcurrentHashMap<>(8);

    public static final String MQ_MESSAGE_PAYLOAD_KEY = "mq.message.payload";
    /**
     * Largest allowed message body in bytes; the default is 26214400 (25 × 1024 × 1024).
     */
    public static int MQ_MESSAGE_PAYLOAD_VALUE = 25 * 1024 * 1024;

    /**
     * Maps a database transaction id to the MQ xids recorded in it; each entry lives until that
     * transaction commits or rolls back.
     */
    private static Map<Long, List<String>> dbTxIds;


    static {
        // A configured value replaces the default when the class loads.
        MQ_MESSAGE_PAYLOAD_VALUE = ConfigurationUtil.getInteger(MQ_MESSAGE_PAYLOAD_KEY, MQ_MESSAGE_PAYLOAD_VALUE);
        ConfigurationUtil.observeChange(MQ_MESSAGE_PAYLOAD_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // On change, the value is read again from the JVM system property of the same
                // name; the current value is kept if that property is absent or not an integer.
                PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE = Integer.getInteger(MQ_MESSAGE_PAYLOAD_KEY, PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE);
            }
        });
        dbTxIds = new ConcurrentHashMap<>();
    }


    protected PublisherSupport(boolean isTransactional) {
    }


    /**
     * 启动事务
     */
    protected abstract void _beginTrans();


    /**
     * 提交事务
     */
    protected abstract void _commitTrans();


    /**
     * 回滚事务
     */
    protected abstract void _rollbackTrans();


    @Override
    public void publish(byte[] message) {
    }

    @Override
    public void $$publishConfirm(byte[] message) {
    }


    public void close() {
    }

    protected static boolean isCanPublishMessage(String publishQueue) {
        // An app with no appid or no control entry may publish; only apps disabled through
        // $$disablePublishMessage get false.
        String appId = QueueManager.getQueueDefWithRealQueueName("", publishQueue).getAppid();
        if (appId == null) {
            return true;
        }
        return messageSendController.getOrDefault(appId, true);
    }

    protected static boolean isChangePublishMessage(String appId) {
        return messageChangeController.getOrDefault(appId, false);
    }

    protected static String getStandardQueue(String queue) {
        String appId = QueueManager.getQueueDefWithRealQueueName("", queue).getAppid();
        // Queues that belong to no app are never redirected.
        if (appId == null) {
            return queue;
        }
        if (isChangePublishMessage(appId)) {
            // Apps that have been switched publish to the mapped queue name instead of the given
            // one; a name that is already the standard one has no mapping and stays.
            return QueueManager.getQueueNameMap().getOrDefault(queue, queue);
        }
        return queue;
    }

    protected final void recordMqTrans(String routeKey, Message message) {
        // The generated id, as a string, is both the key of the MQ transaction record and the tag
        // stamped on the message.
        long id = IDService.get().genLongId();
        String xid = String.valueOf(id);
        //记录MQ事务
        TranscationSupport.instance().insert(routeKey, xid);
        message.setTranscationTag(xid);
        message.setRouteKey(routeKey);

        message.setRetryTimes(TranscationSupport.longTxDelayStrategyEnable() ? 0 : -1);

        //注册消息发送事务监听器
        long dbTxId = TX.__getTXContext().id();
        // Only the first message in a database transaction registers a listener; every message
        // adds its xid to the transaction's list, which the listener rolls back whole.
        List<String> xids = dbTxIds.computeIfAbsent(dbTxId, k -> new ArrayList<>());
        xids.add(xid);
        if (xids.size() == 1) {
            //注册事务监听器
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    // Nothing is rolled back on commit; the list is just dropped so the map does
                    // not keep finished transactions.
                    dbTxIds.remove(dbTxId);
                }

                @Override
                public void onRollbacked() {
                    try {
                        // On rollback the recorded MQ transactions are rolled back, and the id is
                        // then removed even if that call throws.
                        xids.forEach(TranscationSupport.instance()::xidRollBack);
                    } finally {
                        dbTxIds.remove(dbTxId);
                    }
                }
            });
        }

    }

    /**
     * The message is filled in with queue, region and route key before registration, and the
     * business key list passed along holds only the real queue name.
     */
    protected final void startDTXAndRegistry(Message message, String routeKey, String region, String realQueueName) {
        //关联kdtx
        message.setRealQueueName(realQueueName);
        message.setRegion(region);
        message.setRouteKey(routeKey);
        Object ec = KdtxSupport.createSimpleEc(routeKey);

        List<String> biz = new ArrayList<>();
        biz.add(realQueueName);
        KdtxSupport.register(ec, message, biz);
    }

    protected final void checkPayload(byte[] message, String publishQueueName) {
        int contentLength = message.length;
        int payload = MQ_MESSAGE_PAYLOAD_VALUE;
        // Only bodies strictly longer than the limit fail. At the default of 26214400, a
        // 26214401-byte body throws unless the system property mq.message.overload.throw is
        // anything other than true (case-insensitive); in that case the error is only logged and
        // the method returns.
        if (contentLength > payload) {
            if (Boolean.parseBoolean(System.getProperty("mq.message.overload.throw", "true"))) {
                throw new KDException(BosErrorCode.mqException, String.format("message body overload,limit %s bytes,actual %s bytes  ,queue %s", payload, contentLength, publishQueueName));
            } else {
                logger.error("publish0 overload", new KDException(BosErrorCode.mqException, String.format("message body overload,limit %s bytes,actual %s bytes ,queue %s", payload, contentLength, publishQueueName)));
            }
        }
    }

    public static void $$disablePublishMessage(String appid) {
        // putIfAbsent keeps the first entry, and nothing here removes one, so a disabled app stays
        // disabled.
        messageSendController.putIfAbsent(appid, false);
    }

    public static void $$changePublishMessage(String appid) {
        // As with disabling, an app once switched to mapped queue names stays switched.
        messageChangeController.putIfAbsent(appid, true);
    }
}
