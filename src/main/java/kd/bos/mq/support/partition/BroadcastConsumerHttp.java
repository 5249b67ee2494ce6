/*
 * Registers consumers for a partitioned queue by calling an HTTP endpoint on each monitored
 * service node and counting how many calls succeeded. Target nodes come from
 * BroadcastConsumerWrapper's node maps: all nodes when apps are not split, otherwise only the
 * nodes of the app that owns appId. When consumer metadata is kept in zookeeper, a node that
 * already holds the consumer counts as a success without a request. The tally becomes ALL, ANYONE
 * or NONE, and the wrapper uses that to mark a queue as validly broadcast.
 */
package kd.bos.mq.support.partition;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class BroadcastConsumerHttp implements BroadcastConsumer {

    private final static Log logger = LogFactory.getLog(BroadcastConsumerHttp.class);

    /**
     * Path appended to each node's ip and monitor port to build the request URL.
     */
    private final static String URL = "monitor/goldeye/mqparitionmanage";


    @Override
    public String getName() {
        return "http";
    }

    @Override
    public BroadcastResType broadRegisterConsumer(String region, String queueName, String realQueueName, String appId) {
        int total = 0;
        int success = 0;

        List<BroadcastConsumerWrapper.ServiceInfo> targetServiceInfoList;
        if (!Instance.isAppSplit()) {
            targetServiceInfoList = BroadcastConsumerWrapper.getAllServiceInfoList();
        } else {
            targetServiceInfoList = BroadcastConsumerWrapper.getServiceInfoListByAppId(appId);
            // A null list means no app name is mapped for this appId, so nothing is attempted.
            if (targetServiceInfoList == null) {
                return BroadcastResType.NONE;
            }
        }

        for (BroadcastConsumerWrapper.ServiceInfo node : targetServiceInfoList) {
            try {
                String nodeIp = node.getIp();
                String monitorPort = node.getMonitorPort();
                // Counted before the request, so a node that throws later still counts toward
                // total but never toward success.
                total++;

                String consumerMetaStoreType = QueueMetaManager.getConsumerMetaStoreType();
                if (consumerMetaStoreType.equals("zookeeper")) {
                    //zk存储且节点上已存在消费者时视为注册成功，不需要调用广播消费注册接口
                    if (ZKQueueManager.existMqConsumer(nodeIp, realQueueName)) {
                        success++;
                        continue;
                    }
                }

                Map<String, String> header = new HashMap<>();
                header.put(Instance.getClusterName() + "MSPTrOoNxEy", Instance.getClusterName() + "NSaAtRaAsShUaNNY");
                Map<String, Object> body = new HashMap<>();
                body.put("region", region);
                body.put("queueName", queueName);
                body.put("realQueueName", realQueueName);
                body.put("appId", appId);

                String response = HttpClientUtils.get(String.format("http://%s:%s/%s", nodeIp, monitorPort, URL), header, body);

                // Success needs a JSON body whose "code" is 0; a body that is not JSON or has no
                // code throws and ends up in the catch below.
                if (response != null && JSON.parseObject(response).getInteger("code") == 0) {
                    success++;
                } else {
                    logger.error("broadRegisterMqConsumer for ip:{} ,realQueueName:{} fail", nodeIp, realQueueName);
                }

            } catch (Exception e) {
                logger.error("broadRegisterMqConsumer node [{}] fail", node.toString());
            }
        }

        // Example: 3 nodes with 3 successes gives ALL, 3 nodes with 1 success gives ANYONE, and 0
        // successes or an empty node list gives NONE.
        if (total != 0 && total == success) {
            return BroadcastResType.ALL;
        }
        if (total != 0 && success != 0) {
            return BroadcastResType.ANYONE;
        }
        return BroadcastResType.NONE;
    }


}
