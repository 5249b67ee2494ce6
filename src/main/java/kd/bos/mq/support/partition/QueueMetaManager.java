/*
 * Keeps MQ queue metadata entries, strings of the form region@#queueName@#appId, in a data-center
 * store reached through MC API get and set calls. startQueueMetaManage must be called to schedule
 * restoreQueueMeta once, on a single daemon thread, after 90 seconds. The restore reads every
 * entry and skips queues with no definition; for each per-app queue not yet broadcast, it
 * registers the consumer on all nodes and records the entry through ZKQueueManager.
 * persistenceQueueMeta writes entries and keeps a process-wide set, so a string it has already
 * handled is not sent again.
 */
package kd.bos.mq.support.partition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.StringUtils;

public class QueueMetaManager {

    private static Log logger = LogFactory.getLog(QueueMetaManager.class);

    /**
     * Sent as DCID in every get and set request, so all entries of this class share one store
     * namespace.
     */
    private static final String QUEUE_META_DCID = "mqtx-queuemeta";

    private static final String LOCK_KEY = "QueueMetaManager-persistenceQueueMeta";

    private static final String MC_API_GET_MC_DATA="/kapi/app/mc/DataSaveGetService";

    private static final String MC_API_SET_MC_DATA="/kapi/app/mc/DataSaveSetService";

    /**
     * Strings already handed to the set call in this process, shared by all callers.
     */
    private static final Set<String> queueMetaCache = new HashSet<>();

    private QueueMetaManager() {
    }

    /**
     * A single daemon thread, so a pending restore does not keep the JVM alive.
     */
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r);
        thread.setName("QueueMetaManager Scheduled");
        thread.setDaemon(true);
        return thread;
    });

    public static void startQueueMetaManage(){
        ses.schedule(QueueMetaManager::restoreQueueMeta,90L, TimeUnit.SECONDS);
    }

    /**
     * 恢复已持久化的队列元数据，并广播注册对应的消费者
     */
    private static void restoreQueueMeta() {
        BroadcastConsumer broadcastConsumer = ExtensionFactory
                .getExtensionFacotry(BroadcastConsumer.class)
                .getExtension("http");
        // An empty key leaves out the key field, so the request covers the whole DCID; any result
        // that is not a List, including the null returned on failure, skips the restore.
        Object rs=getQueueMeta("");
        if(rs instanceof List){
            List queueMetas=(List) rs;
            for(Object queueMeta : queueMetas) {
                // Splits an entry such as r1@#orders@#app1 into region r1, queue orders and app
                // app1; an entry with fewer than three parts throws here, outside the try, and
                // ends the loop.
                String[] split = ((String) queueMeta).split("@#");
                String region = split[0];
                String queueName = split[1];
                String appId = split[2];
                String originQueueRealName = QueueManager.getRealQueueName(region, queueName);
                // The definition is looked up through the base queue's real name, so entries for
                // queues unknown to this process are skipped.
                QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, originQueueRealName);
                if (def == null) {
                    continue;
                }
                // For the example entry this gives orders.app1, whose real name is the one
                // broadcast and saved.
                String queueNameWithAppId = queueName + "." + appId;
                String realQueueName = QueueManager.getRealQueueName(region, queueNameWithAppId);
                // The entries come from the meta store itself, so what decides is whether the
                // consumer was already registered on every node since this process started.
                if(!BroadcastConsumerWrapper.validBroadcast(realQueueName)){
                    try {
                        broadcastConsumer.broadRegisterConsumer(region,queueName,realQueueName,appId);
                        // Runs only after a successful broadcast and fills the ZKQueueManager and
                        // QueueMetaManager caches for this entry.
                        ZKQueueManager.saveMqQueueMeta(region, queueName, appId, realQueueName);
                    } catch (Exception e) {
                        // Logged per entry, and the loop moves on.
                        logger.error("restore queue {} fail", realQueueName, e);
                    }
                }
            }
        }
    }

    /**
     * 获得mq consumer元数据存储类型，默认maxnotify
     */
    public static String getConsumerMetaStoreType() {
        return System.getProperty("mq.partition.consumer.store.type", "maxnotify");
    }

    /**
     * 持久化MQ队列元数据存入到DC服务
     */
    public static void persistenceQueueMeta(String queueMeta){

        if (!queueMetaCache.contains(queueMeta)) {
            Map<String, Object> map = new HashMap<>(3);
            map.put("DCID", QUEUE_META_DCID);
            // Key and value are both the entry string itself.
            map.put("key", queueMeta);
            map.put("value", queueMeta);

            try {
                // The reply is not used; only an exception signals a problem.
                MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
            } catch (KDException e) {
                logger.error("persistenceMetaQueue for {} error,errorMessage:{}", queueMeta, e.getArgs());
            } catch (Exception e) {
                logger.error("persistenceMetaQueue for {} error,errorMessage:{}", queueMeta, e.getMessage());
            }
            // Added even after a logged exception, so a failed write is not retried in this
            // process.
            queueMetaCache.add(queueMeta);
        }

    }

    /**
     * 获取MQ队列元数据
     */
    public static Object getQueueMeta(String key) {
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", QUEUE_META_DCID);
        // A null or empty key asks for every entry under the DCID.
        if (StringUtils.isNotEmpty(key)) {
            map.put("key", key);
        }
        Object queueMeta = null;

        try {
            queueMeta = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
        } catch (KDException e) {
            // 错误码626不记录日志
            if (!"626".equals(e.getErrorCode().getCode())) {
                logger.error("The apiMetadata's signature query db error,errorMessage:" + e.getArgs());
            }
        } catch (Exception e) {
            logger.error("The apiMetadata's signature query db error,errorMessage:" + e.getMessage());
        }

        return queueMeta;
    }
}
