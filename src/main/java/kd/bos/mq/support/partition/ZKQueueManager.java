/*
 * Tracks which hosts consume a queue through ephemeral ZooKeeper nodes named ip#realQueueName
 * under the cluster's runtime/mqtx/consumers path, and stores or looks up queue metadata entries
 * through QueueMetaManager. The ZooKeeper client is created lazily from the configUrl system
 * property and shared by all methods. Static sets cache metadata already saved or confirmed, and
 * queue names whose consumer node could not be created.
 */
package kd.bos.mq.support.partition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.util.CoreConstants;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.jline.utils.Log;

public class ZKQueueManager {
    private static CuratorFramework monitorZkClient = null;
    /**
     * Joins region, queueName and appId into one metadata entry; QueueMetaManager splits entries
     * on the same token.
     */
    public final static String SPLIT_KEY = "@#";
    /**
     * Entries already passed to persistenceQueueMeta by saveMqQueueMeta in this process.
     */
    private static Set<String> metaCache=new HashSet<>();
    /**
     * Real queue names whose last consumer node creation failed; cleared when a later registration
     * succeeds.
     */
    public static final Set<String>  registryConsumerFailCache=new HashSet<>();
    /**
     * Only entries found in the store are cached, so a missing entry is queried again on every
     * check.
     */
    private static Set<String> savedQueueMetaCache=new HashSet<>();
    private ZKQueueManager(){

    }

    /**
     * Parses each node's JSON value and drops the keys; the root path only appears in the error
     * message, and any failure is rethrown as KDException.
     */
    public static List<JSONObject> allNodes(){
        String monitorRootPath= CoreConstants.MONITORROOTPATH;
        try {
            Map<String, String> nodesMap=ClusterInstances.getAllOriginNodesString();
            List<JSONObject> jsonObjectList=new ArrayList<>(nodesMap.size());
            nodesMap.forEach((k,v)->{
                JSONObject nodeInfo= JSON.parseObject(v);
                jsonObjectList.add(nodeInfo);
            });
            return jsonObjectList;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.mqException,
                    "getAllNodeInfo fail, node:" + monitorRootPath + ", cause: " + e.getMessage(), e);
        }
    }

    public static boolean existMqConsumer(String ip, String realQueueName){
        initZKClient();
        try {
            // Checks this exact host's node; ZooKeeper errors are rethrown, unlike in the overload
            // below.
            Stat exists =monitorZkClient.checkExists().forPath(getMqConsumerNodePath(ip, realQueueName));
            if (exists != null) {
                return true;
            }
            return false;
        }catch (Exception e){
            throw new KDException(BosErrorCode.zkMqMeta,"checkExists node fail:",e);
        }
    }

    public static boolean existMqConsumer(String realQueueName){
        initZKClient();
        try {
            // Lists every consumer node; a missing root path or any other ZooKeeper error is
            // logged and reported as false.
            List<String> consumers=monitorZkClient.getChildren().forPath(getMqConsumerRootPath());
            for(String consumer : consumers){
                // Nodes are named "ip#realQueueName", so a suffix match finds a consumer on any
                // host.
                if(consumer.endsWith("#" + realQueueName)){
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            Log.warn("existMqConsumer {} fail",realQueueName,e);
        }
        return false;
    }
    public static boolean existMqConsumer(String realQueueName, boolean selfIp){
        // With selfIp only this host's node counts; otherwise a consumer on any host does.
        if(selfIp){
            String ip=NetAddressUtils.getLocalIpAddress();
            return existMqConsumer(ip,realQueueName);
        }
        return existMqConsumer(realQueueName);
    }

    public static void registDynamicMqConsumer(boolean isPartition, String realQueueName){
        // Non-partitioned queues need no consumer node, so nothing happens.
        if(isPartition) {
            initZKClient();
            try {
                String ip = NetAddressUtils.getLocalIpAddress();
                String nodePath = getMqConsumerNodePath(ip, realQueueName);
                Stat stat = monitorZkClient.checkExists().forPath(nodePath);
                if (stat == null) {
                    // The node is ephemeral, so ZooKeeper removes it when this client's session
                    // ends; its data is the instance id, and an existing node is left as it is.
                    monitorZkClient.create()
                            .creatingParentsIfNeeded()
                            .withMode(CreateMode.EPHEMERAL)
                            .forPath(nodePath, Instance.getInstanceId().getBytes());
                }
            } catch (Exception e) {
                // Recorded before rethrowing, so the failed queue name stays visible to other
                // code.
                registryConsumerFailCache.add(realQueueName);
                throw new KDException(BosErrorCode.zkMqMeta, "registDynamicMqConsumer create node fail:", e);
            }
            // Reached on success, including when the node already existed.
            registryConsumerFailCache.remove(realQueueName);
        }
    }

    public static void saveMqQueueMeta(String region,String queueName,String appId, String queueRealNameNew){
        try {
            // For region r1, queue orders and app app1, the entry is r1@#orders@#app1.
            String node=region+SPLIT_KEY+queueName+SPLIT_KEY+appId;
            // persistenceQueueMeta has its own cache and catches errors from its MC call; this set
            // only skips the call.
            if(!metaCache.contains(node)) {
                QueueMetaManager.persistenceQueueMeta(node);
                metaCache.add(node);
            }
        }catch (Exception e){
            throw new KDException(BosErrorCode.zkMqMeta,"saveMqQueueMeta fail:",e);
        }
    }

    public static List<String> loadDynamicMqMeta(){
        List<String> childes = new ArrayList<>();
        try {
            // An empty key reads every entry; a non-List result, such as null after a failed call,
            // gives an empty list.
            Object rs= QueueMetaManager.getQueueMeta("");
            if(rs instanceof List){
                List queueMetas=(List) rs;
                for(Object queueMeta : queueMetas) {
                    childes.add((String) queueMeta);
                }
            }
            return childes;
        }catch (Exception e){
            throw new KDException(BosErrorCode.zkMqMeta, "loadDynamicMqMeta fail:",e);
        }
    }

    public static boolean existQueueMeta(String region,String queueName,String appId){
        String node=region+SPLIT_KEY+queueName+SPLIT_KEY+appId;
        return existQueueMeta(node);
    }

    public static boolean existQueueMeta(String node){
        // On a cache miss the whole entry list is reloaded and scanned linearly.
        if(!savedQueueMetaCache.contains(node)) {
            List<String> childes = loadDynamicMqMeta();
            for (String child : childes) {
                if (node.equals(child)) {
                    savedQueueMetaCache.add(node);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static String getMqConsumerNodePath(String ip, String readQueueName){
        String mqConsumerRootPath=getMqConsumerRootPath();
        // For host h1 and queue q, the path is the root followed by /h1#q.
        return mqConsumerRootPath+"/"+ip+"#"+readQueueName;
    }

    private static String getMqConsumerRootPath(){
        String hosts=System.getProperty("configUrl");
        // The root comes from ZKFactory for the configUrl hosts, followed by the cluster name.
        return ZKFactory.getZkRootPath(hosts)+Instance.getClusterName()+"/runtime/mqtx/consumers";
    }

    private static void initZKClient() {
        if(monitorZkClient==null){
            String monitorZkAddress=System.getProperty("configUrl");
            monitorZkClient=ZKFactory.getZKClient(monitorZkAddress);
        }
    }
}
