/*
 * A static in-memory registry of Pigeon queue state: no-route queues, which service instances
 * serve which queue, each queue's sequential flag and the default consumer concurrency.
 * cacheQueueNameSet and removeQueueNameSet keep the instance-to-queues and queue-to-instances maps
 * in step. They notify the registered listeners only when a queue gains its first instance or
 * loses its last one, and they restore the caller's request context after the listeners run.
 * PigeonPublisher reads the no-route set to decide which table a message goes to.
 */
package kd.bos.mq.pigeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.data.PigeonSequentialDTO;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

public class PigeonQueueManager {

    private static final Map<String, PigeonNoRouteQueueNameWrapper> queueRealName2noRouteQueueNameWrapperMap = new ConcurrentHashMap<>();

    /**
     * Holds a single handler: each registration replaces the previous one.
     */
    private static Consumer<PigeonNoRouteQueueNameWrapper> mserviceMarkNoRouteQueueNameConsumer;

    private static final Map<String, QueueNameCachedListener> scene2queueNameListenerMap = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> queueRealName2sequentialMap = new ConcurrentHashMap<>();

    private static final Map<String, Set<String>> instanceId2queueRealNameSetMap = new ConcurrentHashMap<>();

    private static final Map<String, Set<ServiceInfo>> queueRealName2serviceInfoSetMap = new ConcurrentHashMap<>();

    private static final Map<String, Integer> queueRealName2defconcurrencyMap = new ConcurrentHashMap<>();

    public interface QueueNameCachedListener {

        /**
         * cache队列的时候，会通知到，类似redis缓存队列名
         *
         * @param queueName
         */
        void cacheQueueName(String queueName);

        /**
         * 取消缓存队列的时候，队里下线，会通知，类似从redis缓存删除队列名
         *
         * @param queueName
         */
        void removeQueueName(String queueName);
    }

    public static void registerQueueNameListener(String scene, QueueNameCachedListener listener) {
        // The first listener for a scene is kept. Registering another one for the same scene does
        // nothing until removeQueueNameListener is called.
        scene2queueNameListenerMap.putIfAbsent(scene, listener);
    }

    public static void removeQueueNameListener(String scene) {
        scene2queueNameListenerMap.remove(scene);
    }

    public static void registerNoRouteQueueNameConsumer(Consumer<PigeonNoRouteQueueNameWrapper> markNoRouteQueueNameConsumer) {
        mserviceMarkNoRouteQueueNameConsumer = markNoRouteQueueNameConsumer;
    }

    /**
     * 纳管了一个无路由队列
     *
     * @param noRouteQueueNameWrapper 无路由队列信息
     */
    public static void markNoRouteQueueName(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        // A wrapper already held for the same real name is not replaced.
        queueRealName2noRouteQueueNameWrapperMap.putIfAbsent(noRouteQueueNameWrapper.getQueueRealName(), noRouteQueueNameWrapper);
    }

    /**
     * 纳管一个无路由队列，并通知已注册的处理者
     *
     * @param noRouteQueueNameWrapper
     */
    public static void mserviceMarkNoRouteQueueName(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        queueRealName2noRouteQueueNameWrapperMap.putIfAbsent(noRouteQueueNameWrapper.getQueueRealName(), noRouteQueueNameWrapper);
        // The handler is called even when the map already had an entry for this queue.
        if (mserviceMarkNoRouteQueueNameConsumer != null) {
            mserviceMarkNoRouteQueueNameConsumer.accept(noRouteQueueNameWrapper);
        }
    }

    /**
     * 取消纳管无路由队列
     * @param queueName 队列名称
     */
    public static void unmarkNoRouteQueueName(String queueName) {
        queueRealName2noRouteQueueNameWrapperMap.remove(queueName);
    }

    /**
     * 获取无路由队列的集合
     *
     * @return 无路由队列的集合
     */
    public static Set<String> getNoRouteQueueNameSet() {
        // Returns the map's live key view, so later marks and unmarks show up in it without
        // calling again.
        return queueRealName2noRouteQueueNameWrapperMap.keySet();
    }

    /**
     * 获取无路由队列的对象集合副本
     *
     * @return 无路由队列的集合
     */
    public static Set<PigeonNoRouteQueueNameWrapper> getCopyNoRouteQueueNameWrapperSet() {
        // A snapshot: later changes to the map do not show up in the returned set.
        Set<PigeonNoRouteQueueNameWrapper> resultSet = new HashSet<>(queueRealName2noRouteQueueNameWrapperMap.size());
        resultSet.addAll(queueRealName2noRouteQueueNameWrapperMap.values());
        return resultSet;
    }

    /**
     * 获取队列具体服务的实例
     *
     * @param queueName 队列名字
     * @return 服务实例的集合
     */
    public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
        // Returns null for a queue that no instance has reported.
        return queueRealName2serviceInfoSetMap.get(queueName);
    }

    /**
     * 缓存管理类队列的消费者默认并发度
     *
     * @param queueName
     * @param defConcurrency 默认并发度
     */
    public static void cacheQueueDefConcurrency(String queueName, Integer defConcurrency) {
        queueRealName2defconcurrencyMap.put(queueName, defConcurrency);
    }

    /**
     * 获取缓存的管理类队列的消费者默认并发度
     *
     * @param queueName
     * @return
     */
    public static int getQueueDefConcurrency(String queueName) {
        // -1 means no default has been cached for the queue.
        Integer defconcurrencyInteger = queueRealName2defconcurrencyMap.get(queueName);
        if (defconcurrencyInteger == null) {
            return -1;
        }
        return defconcurrencyInteger;
    }

    /**
     * 获取队列的大小
     * 本地缓存的队列名集合的大小
     *
     * @return 队列的大小
     */
    public static int getQueueSize(String instanceId) {
        // In standalone mode the count is the local consumer manager's queue set, whatever the
        // instanceId is.
        if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
            // 单机模式
            return PigeonConsumerManager.getQueueNameSet().size();
        }
        return instanceId2queueRealNameSetMap.get(instanceId) == null ? 0 : instanceId2queueRealNameSetMap.get(instanceId).size();
    }

    /**
     * 缓存某个服务实例处理的队列名
     *
     * @param queueNameSet
     */
    public static void cacheQueueNameSet(ServiceInfo serviceInfo, Set<String> queueNameSet) {
        // Replaces the instance's previous queue set in the first map.
        instanceId2queueRealNameSetMap.put(serviceInfo.getInstanceId(), queueNameSet);
        for (String tempQueueName : queueNameSet) {
            // The mapping function runs only when a queue is first seen, so listeners hear of each
            // queue once until it is removed. The context is captured before they run and set back
            // after, so a listener's context change does not reach the caller.
            Set<ServiceInfo> serviceInfoSet = queueRealName2serviceInfoSetMap.computeIfAbsent(tempQueueName, k -> {
                RequestContext oldRc = RequestContext.get();
                for (QueueNameCachedListener tempListener : scene2queueNameListenerMap.values()) {
                    tempListener.cacheQueueName(tempQueueName);
                }
                PigeonRequestContextUtil.set(oldRc);
                // A copy-on-write set lets instances be added and removed while other threads
                // iterate it.
                return new CopyOnWriteArraySet<>();
            });
            serviceInfoSet.add(serviceInfo);
        }
    }

    public static void removeQueueNameSet(ServiceInfo serviceInfo) {
        instanceId2queueRealNameSetMap.remove(serviceInfo.getInstanceId());
        List<String> emptyKeyList = new ArrayList<>();
        for (Map.Entry<String, Set<ServiceInfo>> entry : queueRealName2serviceInfoSetMap.entrySet()) {
            // The instance is taken out of every queue's set, not only the queues in its last
            // reported set.
            entry.getValue().remove(serviceInfo);
            // Queues left with no serving instance are removed after the loop rather than while
            // iterating the map, and the listeners are told as when they were first seen.
            if (entry.getValue().size() == 0) {
                emptyKeyList.add(entry.getKey());
            }
        }
        // Each queue left empty is dropped, and the listeners are told, with the same context
        // restore as in cacheQueueNameSet.
        for (String tempKey : emptyKeyList) {
            queueRealName2serviceInfoSetMap.remove(tempKey);
            RequestContext oldRc = RequestContext.get();
            for (QueueNameCachedListener tempListener : scene2queueNameListenerMap.values()) {
                tempListener.removeQueueName(tempKey);
            }
            PigeonRequestContextUtil.set(oldRc);
        }
    }

    /**
     * 由管理类服务的接口来进行调用，获取消费节点的实例缓存
     *
     * @return
     */
    public static Set<String> mserviceGetQueueNameSet() {
        // Returns a copy, so callers cannot change the consumer manager's set.
        return new HashSet<>(PigeonConsumerManager.getQueueNameSet());
    }

    public static Boolean getQueueSequential(String queueName) {
        Boolean sequentialBoolean = queueRealName2sequentialMap.get(queueName);
        // On a cache miss, the flag is looked up with a null region and cached. An undefined queue
        // returns null and is not cached, so each later call looks it up again.
        if (sequentialBoolean == null) {
            QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(null, queueName);
            if (queueDef != null) {
                sequentialBoolean = queueDef.isSequential();
                cacheQueueSequential(queueName, sequentialBoolean);
            }
        }
        return sequentialBoolean;
    }

    public static void cacheQueueSequential(String queueName, Boolean sequentialBoolean) {
        queueRealName2sequentialMap.put(queueName, sequentialBoolean);
    }

    /**
     * 由管理类服务的接口来进行调用，获取队列是否有序
     *
     * @param queueName
     * @return
     */
    public static PigeonSequentialDTO mserviceGetQueueSequential(String queueName) {
        PigeonSequentialDTO pigeonSequentialDTO = new PigeonSequentialDTO();
        // If no definition is found, the DTO comes back unchanged from construction, with find
        // never set.
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(null, queueName);
        if (queueDef != null) {
            pigeonSequentialDTO.setFind(true);
            pigeonSequentialDTO.setQueueRealName(queueName);
            pigeonSequentialDTO.setSequential(queueDef.isSequential());
        }
        return pigeonSequentialDTO;
    }
}
