/*
 * Decorates another BroadcastConsumer with bookkeeping and keeps a JVM-wide view of service nodes
 * read from ZooKeeper. The first wrapper constructed registers a watch on the monitor root path,
 * and each change rebuilds the app-name-to-nodes and app-id-to-app-name maps that
 * BroadcastConsumerHttp reads, then resets the per-queue state. Each broadcast through the wrapper
 * counts MQ broadcasts per real queue and records the queues whose broadcast reached ALL.
 * needBroadcastSync and validBroadcast expose that state to callers. All of this state is static,
 * so every wrapper instance shares it.
 */
package kd.bos.mq.support.partition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.util.CoreConstants;
import kd.bos.util.StringUtils;

public class BroadcastConsumerWrapper implements BroadcastConsumer {

    /**
     * Real queue names whose latest broadcast reached ALL nodes; emptied on every node refresh.
     */
    private static Set<String> validBroadcastQueue = ConcurrentHashMap.newKeySet();

    /**
     * Per real queue name, the number of MQ broadcasts, used by needBroadcastSync.
     */
    private static Map<String, AtomicInteger> mqCount = new ConcurrentHashMap<>();


    /**
     * Taken from a system property and defaulting to 10. A non-numeric value makes class
     * initialization fail, and 0 makes needBroadcastSync throw ArithmeticException.
     */
    private final static int FREQUENCY = Integer
            .parseInt(System.getProperty("mq.queue.partition.broadcast.down.frequency", "10"));

    private final BroadcastConsumer broadcastConsumer;

    /**
     * Static, so only the first wrapper constructed in the JVM registers the ZooKeeper watch and
     * does the initial load.
     */
    private static final AtomicBoolean isInitServiceInfoListener = new AtomicBoolean(false);

    /**
     * Both maps are replaced as whole objects by updateServiceInfo rather than changed in place;
     * readers see whichever map reference is current.
     */
    private static Map<String, String> appId2appNameMap = new HashMap<>();
    private static Map<String, List<ServiceInfo>> appName2serviceInfoListMap = new HashMap<>();

    public BroadcastConsumerWrapper(BroadcastConsumer broadcastConsumer) {
        this.broadcastConsumer = broadcastConsumer;
        initServiceListener();
    }

    /**
     * 应用拆分时按appId获取服务节点
     * @return
     */
    public static List<ServiceInfo> getServiceInfoListByAppId(String appId) {
        // Returns null for an unmapped appId; this map is only filled when apps are split.
        String appName = appId2appNameMap.get(appId);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }
        return appName2serviceInfoListMap.get(appId2appNameMap.get(appId));
    }

    /**
     * 应用未拆分时获取全部服务节点
     *
     * @return
     */
    public static List<ServiceInfo> getAllServiceInfoList() {
        Collection<List<ServiceInfo>> listCollection = appName2serviceInfoListMap.values();
        // The capacity assumes about ten nodes per app name, but the list grows past that if
        // needed.
        List<ServiceInfo> allServiceInfoList = new ArrayList<>(listCollection.size() * 10);
        listCollection.stream().forEach(allServiceInfoList::addAll);
        return allServiceInfoList;
    }

    private void initServiceListener() {

        if (isInitServiceInfoListener.compareAndSet(false, true)) {
            ZooEventifyCenter messageCenter = ZooEventifyCenterFactory
                    .getMessageCenter();

            // Any change under the monitor root path triggers a full re-read of all nodes, not an
            // incremental update.
            messageCenter.addWatch("configUrl", CoreConstants.MONITORROOTPATH,
                    new NodeChangeListener() {
                        @Override
                        public void onChange(String key, String value) {
                            updateServiceInfo();
                        }
                    });
            // Loads once right away so the maps are filled before the first change event.
            updateServiceInfo();
        }
    }

    /**
     * 全部覆盖更新
     */
    private void updateServiceInfo() {
        List<JSONObject> serviceInfoJsonObjectList = ZKQueueManager.allNodes();

        Map<String, List<ServiceInfo>> newAppName2serviceInfoListMap = new HashMap<>(serviceInfoJsonObjectList.size());
        Map<String, String> newAppId2appNameMap = new HashMap<>(serviceInfoJsonObjectList.size());
        Set<String> processedAppNameSet = new HashSet<>(serviceInfoJsonObjectList.size());

        for (JSONObject tempJSONObj : serviceInfoJsonObjectList) {
            String tempAppName = tempJSONObj.getString("appName");
            String tempIp = tempJSONObj.getString("ip");
            String tempMonitorPort = tempJSONObj.getString("monitorPort");

            ServiceInfo serviceInfo = new ServiceInfo(tempAppName, tempIp, tempMonitorPort);

            List<ServiceInfo> serviceInfoList = newAppName2serviceInfoListMap.computeIfAbsent(tempAppName, k -> new ArrayList<>());
            serviceInfoList.add(serviceInfo);

            //注册appId2appNameMap
            if (!processedAppNameSet.contains(tempAppName) && Instance.isAppSplit() && tempJSONObj.get("appIds") != null) {
                // appIds are read only from the first node seen for each app name, and only when
                // apps are split; later nodes of the same app add themselves to the node list but
                // not their appIds.
                JSONArray appIdsJsonArray = tempJSONObj.getJSONArray("appIds");
                for (Object tempObj : appIdsJsonArray) {
                    // putIfAbsent keeps the first app name for an appId; for example, if apps x
                    // and y both list "fi", then "fi" maps to whichever came first in allNodes.
                    newAppId2appNameMap.putIfAbsent(tempObj.toString(), tempAppName);
                }
            }
            processedAppNameSet.add(tempAppName);
        }
        appName2serviceInfoListMap = newAppName2serviceInfoListMap;
        appId2appNameMap = newAppId2appNameMap;
        // The node set may have changed, so earlier ALL results and MQ counts are discarded and
        // must be earned again.
        validBroadcastQueue.clear();
        mqCount.clear();
    }

    @Override
    public String getName() {
        return "wrapper";
    }

    @Override
    public BroadcastResType broadRegisterConsumer(String region, String queueName, String queueRealName, String appId) {

        // Only MQ-based delegates are counted; HTTP and RPC broadcasts leave mqCount unchanged.
        if ("mq".equals(this.broadcastConsumer.getName())) {
            mqCount.computeIfAbsent(queueRealName, k -> new AtomicInteger()).incrementAndGet();
        }

        BroadcastResType broadcastResType = this.broadcastConsumer.broadRegisterConsumer(region, queueName, queueRealName, appId);
        // Only ALL marks a queue valid; ANYONE or NONE leaves any earlier mark in place.
        if (broadcastResType == BroadcastResType.ALL) {
            validBroadcastQueue.add(queueRealName);
        }
        return broadcastResType;
    }

    /**
     * 是否mq广播向各个节点进行注册消费者 如果本身是http 不在此再次广播
     *
     * @param queueRealName
     * @return
     */
    public static boolean needBroadcastSync(String queueRealName) {
        // Returns true only when the count is a multiple of FREQUENCY, then increments so that a
        // repeated call does not return true again. Example with FREQUENCY 10: after ten
        // broadcasts the count is 10, so this returns true and the count becomes 11; the next call
        // returns false.
        AtomicInteger count = mqCount.get(queueRealName);
        if (count == null || count.get() % FREQUENCY != 0) {
            return false;
        }

        if (count.get() > 99999) {
            // Above 99999 the entry is dropped, and the next MQ broadcast starts a fresh counter
            // at 1; the increment below only touches the detached counter.
            mqCount.remove(queueRealName);
        }

        count.incrementAndGet();
        return true;
    }

    /**
     * http 调用是否是有效的，曾经注册有消费者
     *
     * @param queueRealName
     * @return
     */
    public static boolean validBroadcast(String queueRealName) {
        return validBroadcastQueue.contains(queueRealName);
    }

    /**
     * Immutable address of one monitored service node: its app name, ip and monitor port as
     * strings.
     */
    public static class ServiceInfo {
        private String appName;
        private String ip;
        private String monitorPort;

        public ServiceInfo(String appName, String ip, String monitorPort) {
            this.appName = appName;
            this.ip = ip;
            this.monitorPort = monitorPort;
        }

        public String getAppName() {
            return appName;
        }

        public String getIp() {
            return ip;
        }

        public String getMonitorPort() {
            return monitorPort;
        }

        @Override
        public String toString() {
            return "ServiceInfo{" +
                    "appName='" + appName + '\'' +
                    ", ip='" + ip + '\'' +
                    ", monitorPort='" + monitorPort + '\'' +
                    '}';
        }
    }
}
