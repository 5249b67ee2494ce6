// Stand-in for the platform's pigeon server, the part that delivers stored pigeon messages: for each queue
// started on this node a dispatcher thread claims due rows of the message table (READY or RETRY whose
// schedule time has come: set to RECEIVED only if still in that state, so rival pollers never share a
// row) and hands each to PigeonConsumerManager.innerHandleDelivery, which settles the row's status.
// It holds at most PigeonConsumerManager.getWaiting(queue) claimed rows and runs at most
// getConcurrency(queue) deliveries at once. stop ends the dispatcher; rows it claimed but had not started
// are set back to READY. Registered in META-INF/services/kd.bos.mq.pigeon.PigeonConsumerService.
// The dispatchers live in this JVM (one node).
// Settings (System properties): pigeon.dispatch.interval (ms between polls while idle, default 200).
package kd.bos.pigeon.core.dispatch;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonConsumerService;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.MqStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class PigeonDbConsumerService implements PigeonConsumerService {

    private static final Log log = LogFactory.getLog(PigeonDbConsumerService.class);

    // ServiceLoader makes a new instance for every start and stop, so the dispatchers are shared.
    private static final Map<String, Dispatcher> dispatchers = new ConcurrentHashMap<>();

    @Override
    public void start(String region, QueueDef queueDef, String queueName, int concurrency, MessageConsumer messageConsumer) {
        synchronized (dispatchers) {
            if (dispatchers.containsKey(queueName)) {
                return;
            }
            QueueTableHelper.tableInit();
            Dispatcher dispatcher = new Dispatcher(region, queueName);
            dispatchers.put(queueName, dispatcher);
            dispatcher.start();
        }
    }

    @Override
    public void stop(String region, QueueDef queueDef, String queueName, int concurrency, MessageConsumer messageConsumer) {
        Dispatcher dispatcher;
        synchronized (dispatchers) {
            dispatcher = dispatchers.remove(queueName);
        }
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
    }

    private static class Dispatcher extends Thread {

        private final String region;
        private final String queueName;
        private final long interval = Long.getLong("pigeon.dispatch.interval", 200L);
        private final IStoreDbConfig cfg = StoreDbConfigFactory.getDbConfigByBizType(MqStoreDbConfig.BIZ_TYPE);
        private final ThreadPool workers;
        private final Queue<Long> pending = new ConcurrentLinkedQueue<>();
        private final AtomicInteger claimed = new AtomicInteger();
        private final AtomicInteger active = new AtomicInteger();
        private final Object signal = new Object();
        private volatile boolean running = true;

        Dispatcher(String region, String queueName) {
            super("PigeonDispatcher-" + queueName);
            setDaemon(true);
            this.region = region;
            this.queueName = queueName;
            this.workers = ThreadPools.newCachedThreadPool("PigeonConsumer-" + queueName);
        }

        @Override
        public void run() {
            String vhost = null;
            while (running) {
                try {
                    if (vhost == null) {
                        vhost = PigeonmqFactory.getPigeonInfo(PigeonmqFactory.getRegionServerKey(region)).getVhost();
                    }
                    AtomicInteger concurrency = PigeonConsumerManager.getConcurrency(queueName);
                    AtomicInteger waiting = PigeonConsumerManager.getWaiting(queueName);
                    if (concurrency != null && waiting != null) {
                        claim(vhost, waiting.get() - claimed.get());
                        dispatch(concurrency.get());
                    }
                } catch (Exception e) {
                    log.error("pigeon dispatch of " + queueName + " failed", e);
                }
                synchronized (signal) {
                    if (running) {
                        try {
                            signal.wait(interval);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
            Long id;
            while ((id = pending.poll()) != null) {
                try {
                    QueueMessageEntityHelper.update(cfg, id, MessageStatus.READY.getDesc(),
                            new String[]{MessageStatus.RECEIVED.getDesc()});
                } catch (Exception e) {
                    log.error("pigeon dispatch of " + queueName + " could not release message " + id, e);
                }
            }
        }

        private void claim(String vhost, int room) {
            if (room <= 0) {
                return;
            }
            for (Long id : QueueMessageEntityHelper.queryDueIdList(cfg, vhost, queueName, room)) {
                if (QueueMessageEntityHelper.update(cfg, id, MessageStatus.RECEIVED.getDesc(),
                        QueueMessageEntityHelper.DUE_STATUSES)) {
                    claimed.incrementAndGet();
                    pending.add(id);
                }
            }
        }

        private void dispatch(int concurrency) {
            while (running && active.get() < concurrency) {
                Long id = pending.poll();
                if (id == null) {
                    return;
                }
                active.incrementAndGet();
                workers.execute(() -> deliver(id));
            }
        }

        private void deliver(long id) {
            try {
                PigeonConsumerManager.innerHandleDelivery(MqStoreDbConfig.BIZ_TYPE, queueName,
                        new PigeonMessageDTO(id, MessageTable.GENERAL.getDesc()));
            } catch (Throwable t) {
                log.error("pigeon delivery of message " + id + " of " + queueName + " failed", t);
            } finally {
                RequestContext.set(null);
                active.decrementAndGet();
                claimed.decrementAndGet();
                synchronized (signal) {
                    signal.notifyAll();
                }
            }
        }

        void shutdown() {
            running = false;
            synchronized (signal) {
                signal.notifyAll();
            }
        }
    }
}
