/*
 * Keeps a per-process map from queue real name to move status. A queue is READY when first
 * registered, RUNNING while a move job copies its batches, and SUCCESS once its failover MQ is
 * drained. Publishers read the map to choose a cluster, and other instances set SUCCESS through
 * the broadcast.
 */
package kd.bos.mq.failover;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FailoverQueueManager {

    private static final Map<String,String> queueRealName2moveStatusMap = new ConcurrentHashMap<>();

    public static void registerQueueName(String region,String queueRealName){
        //demo不需要容灾
        if (region.equals("demo")) return;
        //默认是ready，等待监控线程，认为MQ容灾队列没有数据时候，状态成功。
        queueRealName2moveStatusMap.putIfAbsent(queueRealName,"READY");
    }

    public static boolean containsQueueName(String queueRealName){
        return queueRealName2moveStatusMap.containsKey(queueRealName);
    }

    public static boolean isMoveStatusSuccess(String queueRealName) {
        return queueRealName2moveStatusMap.get(queueRealName).equals("SUCCESS");
    }

    public static void markMoveRunning(String queueRealName) {
        queueRealName2moveStatusMap.put(queueRealName, "RUNNING");
    }

    public static void markMoveSuccess(String queueRealName) {
        queueRealName2moveStatusMap.put(queueRealName, "SUCCESS");
    }

    /**
     * Returns a copy of every status, not only the SUCCESS entries; later changes do not appear in
     * it.
     */
    public static Map<String, String> copyMoveSuccessMap() {
        return new HashMap<>(queueRealName2moveStatusMap);
    }
}
