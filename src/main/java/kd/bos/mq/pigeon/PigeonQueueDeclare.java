/*
 * Makes sure a queue's definition row exists in the region's store database and matches the
 * current QueueDef, and builds PigeonConsumer instances. For each account, the first declare
 * initializes the queue tables once under a JVM-wide lock with double-checked lookup. Each
 * account-and-queue pair that is declared successfully is cached, so repeat calls return at once.
 * The row itself is inserted or updated under a distributed lock keyed by the real queue name.
 */
package kd.bos.mq.pigeon;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;

public class PigeonQueueDeclare implements QueueDeclare {

    private static final Log LOGGER = LogFactory.getLog(PigeonQueueDeclare.class);

    private static final Object LOCKER = new Object();

    private static final ConcurrentHashMap<String, Boolean> queueDeclared = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Boolean> accountId2tableInitMap = new ConcurrentHashMap<>();

    @Override
    public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
        // With failover enabled, nothing is declared or cached.
        if (FailoverConfig.MQ_FAILOVER_ENABLE) {
            // mq 降级
            return;
        }
        String accountId = RequestContext.get().getAccountId();
        // The map is checked once without the lock and once with it, so tableInit runs only once
        // per account in this JVM even with concurrent callers.
        if (accountId2tableInitMap.get(accountId) == null) {
            synchronized (LOCKER) {
                if (accountId2tableInitMap.get(accountId) == null) {
                    QueueTableHelper.tableInit();
                    accountId2tableInitMap.put(accountId, Boolean.TRUE);
                }
            }
        }
        // The cache key is account id plus real name, for example "acc1_orderQueue".
        if (Boolean.TRUE.equals(queueDeclared.get(accountId + "_" + queueRealName))) {
            return;
        }
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
        IStoreDbConfig dbConfig = StoreDbConfigFactory.getDbConfigByRegion(region);
        DLock dLock = DLock.create("/dlock/pigeon/queue/insert_" + queueRealName);
        try {
            // If another node holds the lock, the call returns without caching, so a later declare
            // tries again.
            if (!dLock.tryLock()) {
                return;
            }
            QueueEntity queueEntity = new QueueEntity();
            // Only the first consumer definition supplies the consumer class and the concurrency.
            queueEntity.setId(ID.genLongId()).setVhost(PigeonmqFactory.getVhost()).setName(queueDef.getName())
                    .setRealName(queueRealName).setRegion(region).setAppId(queueDef.getAppid())
                    .setSequential(queueDef.isSequential())
                    .setCreateTime(new Date())
                    .setConsumerClass(queueDef.getConsumers().get(0).getClassName())
                    .setConsumerConcurrency(QueueManager.getConcurrency(queueDef.getConsumers().get(0)));
            // appId is kept only when the instance is app-split and the region is not "demo".
            // Otherwise it is stored blank.
            if (!Instance.isAppSplit() || region.equals("demo")) {
                queueEntity.setAppId("");
            }
            QueueEntity dbQueueEntity = QueueEntityHelper.query(dbConfig, queueRealName);
            // An existing row is rewritten only when it differs from the freshly built entity.
            if (dbQueueEntity == null) {
                try (TXHandle h = TX.requiresNew("PIGEON_QUEUE_INSERT")) {
                    QueueEntityHelper.insert(dbConfig, queueEntity);
                }
            } else if (!dbQueueEntity.equals(queueEntity)) {
                try (TXHandle h = TX.requiresNew("PIGEON_QUEUE_UPDATE")) {
                    QueueEntityHelper.update(dbConfig, queueEntity);
                }
            }
            // This is reached only when nothing above threw. Exceptions are logged and swallowed,
            // which leaves the cache unset so the next call retries.
            queueDeclared.putIfAbsent(accountId + "_" + queueRealName, Boolean.TRUE);
        } catch (Exception e) {
            LOGGER.error("QueueEntityHelper insert error", e);
        } finally {
            dLock.unlock();
        }
    }

    @Override
    public Consumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef, MessageConsumer mc) {
        // Auto-ack and concurrency come from the consumer definition, not from the queue row.
        return new PigeonConsumer(region, queueName, consumerDef.isAutoAck(), QueueManager.getConcurrency(consumerDef), mc);
    }
}
