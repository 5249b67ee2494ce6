/*
 * Maps each PartitionStrategy to a single shared PartitionHandler that is built once when the
 * class loads.
 */
package kd.bos.mq.support.partition;

import java.util.HashMap;
import java.util.Map;

public class PartitionHandlerFactory {
    private static final Map<PartitionStrategy, PartitionHandler> cache = new HashMap();
    static {
        cache.put(PartitionStrategy.APP_ID,new AppIdPartition());
    }
    public static PartitionHandler get(PartitionStrategy partitionStrategy){
        // Returns null for any strategy other than APP_ID, the only one registered.
        return cache.get(partitionStrategy);
    }
}
