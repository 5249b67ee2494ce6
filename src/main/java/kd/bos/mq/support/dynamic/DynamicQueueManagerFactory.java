/*
 * Hands out one DynamicQueueManager per region, choosing the extension by the region's MQ type and
 * caching it.
 */
package kd.bos.mq.support.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.support.QueueManager;

public class DynamicQueueManagerFactory {
    private static ExtensionFactory<DynamicQueueManager> queueManagerFactory = ExtensionFactory.getExtensionFacotry(DynamicQueueManager.class);
    private static Map<String, DynamicQueueManager> queueManagers = new ConcurrentHashMap<>();

    public static DynamicQueueManager get(String region) {
        // computeIfAbsent builds a manager only for a region not yet cached; setRegion runs before
        // the instance is cached, so every cached manager is already bound to its region.
        return queueManagers.computeIfAbsent(region, k -> {
            String type = QueueManager.getMQType(region);
            DynamicQueueManager queueManager = queueManagerFactory.getExtension(type, false);
            queueManager.setRegion(region);
            return queueManager;
        });
    }
}
