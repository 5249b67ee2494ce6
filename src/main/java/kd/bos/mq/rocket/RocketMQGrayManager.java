/*
 * Answers queue-level questions for a RocketMQ region through an admin client, and starts
 * consumers. Each query maps the queue name to the real name using the server's vhost and fetches
 * the admin client through getMQGrayManager. It then asks the broker for consume stats to get the
 * backlog, consumer connections to get the consumer count, or cluster info for topic deletion on
 * brokers and the name server. The same real name serves as both topic and consumer group.
 * registerConsumer builds and starts a RocketConsumer; shutdown closes the admin clients held in
 * mqGrayManagerCache and empties it.
 */
package kd.bos.mq.rocket;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.admin.ConsumeStats;
import org.apache.rocketmq.common.protocol.body.ClusterInfo;
import org.apache.rocketmq.common.protocol.body.Connection;
import org.apache.rocketmq.common.protocol.body.ConsumerConnection;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.apache.rocketmq.tools.command.CommandUtil;

public class RocketMQGrayManager implements MQGrayManager {

    /**
     * 保持MessageQueue对象的客户端实例对象
     */
    private final static Map<String, DefaultMQAdminExt> mqGrayManagerCache = new HashMap<>(8);

    /**
     * The admin client RocketMQTopicUtil keeps for the region's cluster and name server, built on
     * first use and shared with topic and group creation; it is not cached here, so shutdown does
     * not close it.
     */
    public static DefaultMQAdminExt getMQGrayManager(String region) throws MQClientException {
        String serverKey = ProducerFactory.getRegionServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
        // The admin client is authenticated with an ACL hook built from the region's credentials.
        RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
        return RocketMQTopicUtil.getAdminExt(rocketInfo, rpcHook);
    }

    @Override
    public long messageCount(String region, String queueName) {
        // Starts from the count ConsumerStats tracks under the logical queue name, not the real
        // one, then adds the broker's backlog.
        long messageCount = ConsumerStats.getActiveCount(queueName);
        try {
            String realQueueName = getRealQueueName(region, queueName);
            DefaultMQAdminExt mqAdmin = getMQGrayManager(region);
            // examineConsumeStats takes a consumer group, and the real queue name doubles as the
            // group. computeTotalDiff sums broker offset minus consumer offset over the message
            // queues, e.g. 5 active plus queues lagging 7 and 3 returns 15.
            ConsumeStats consumeStats = mqAdmin.examineConsumeStats(realQueueName);
            messageCount += consumeStats.computeTotalDiff();
            return messageCount;
        } catch (InterruptedException | MQBrokerException | MQClientException | RemotingException e) {
            // Checked client, broker and network errors become an unchecked RuntimeException.
            throw new RuntimeException("query message count error on topic", e);
        }
    }

    @Override
    public long consumerCount(String region, String queueName) {
        int consumerNum = 0;
        try {
            DefaultMQAdminExt mqAdmin = getMQGrayManager(region);
            String realQueueName = getRealQueueName(region, queueName);
            ConsumerConnection consumerConnection = mqAdmin.examineConsumerConnectionInfo(realQueueName);
            // Each connection is one consumer client in the group, so 3 connected instances give
            // 3.
            HashSet<Connection> connectionSet = consumerConnection.getConnectionSet();
            consumerNum += connectionSet.size();
        } catch (InterruptedException | RemotingException | MQClientException e) {
            throw new RuntimeException("query consumer count error, queueName: " + queueName, e);
        } catch (MQBrokerException brokerException) {
            consumerNum = 0;
        }
        return consumerNum;
    }

    /**
     * 删除集群上的相关topic
     */
    @Override
    public void deleteQueue(String region, String queueName) {
        String serverKey = ProducerFactory.getRegionServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
        try {
            DefaultMQAdminExt mqAdmin = getMQGrayManager(region);
            String realQueueName = getRealQueueName(region, queueName);
            ClusterInfo clusterInfo = mqAdmin.examineBrokerClusterInfo();
            HashMap<String, Set<String>> clusterAddrTable = clusterInfo.getClusterAddrTable();
            Iterator<Map.Entry<String, Set<String>>> it = clusterAddrTable.entrySet().iterator();
            // Consumer retries live in a separate topic named with the %RETRY% prefix, so that
            // topic is deleted along with the main one.
            String retryQueue = "%RETRY%" + realQueueName;
            // Every cluster in the broker cluster table is visited, and both topics are deleted
            // from the master brokers of each.
            while (it.hasNext()) {
                Map.Entry<String, Set<String>> next = it.next();
                Set<String> brokers = CommandUtil.fetchMasterAddrByClusterName(mqAdmin, next.getKey());
                mqAdmin.deleteTopicInBroker(brokers, realQueueName);
                //删除重试队列
                mqAdmin.deleteTopicInBroker(brokers, retryQueue);
            }
            // Name server deletion goes to the single host from the region's RocketInfo, under
            // that server's cluster name.
            Set<String> nameSrv = Collections.singleton(rocketInfo.getHost());
            mqAdmin.deleteTopicInNameServer(nameSrv, realQueueName, rocketInfo.getClustername());
            mqAdmin.deleteTopicInNameServer(nameSrv, retryQueue, rocketInfo.getClustername());
        } catch (RemotingException | MQBrokerException | InterruptedException | MQClientException e) {
            throw new RuntimeException("delete queue error", e);
        }
    }

    @Override
    public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency,
                                     MessageConsumer messageConsumer, int maxQueueLength) {
        try {
            // start() runs here, so a consumer is returned only after it has started consuming.
            RocketConsumer standardConsumer = new RocketConsumer(region, queueName, autoAck, concurrency, messageConsumer, maxQueueLength);
            standardConsumer.start();
            return standardConsumer;
        } catch (Exception e) {
            // Any failure, including the KDException from start(), is rethrown wrapped in a
            // RuntimeException with an empty message.
            throw new RuntimeException("", e);
        }
    }

    @Override
    public void shutdown() {
        // Each cached admin client is shut down, then the cache is cleared.
        Iterator<Map.Entry<String, DefaultMQAdminExt>> it = mqGrayManagerCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DefaultMQAdminExt> next = it.next();
            DefaultMQAdminExt mqAdminExt = next.getValue();
            mqAdminExt.shutdown();
        }
        mqGrayManagerCache.clear();
    }

    /**
     * The vhost of the region's server qualifies the logical name; the result is used both as the
     * topic and as the consumer group name.
     */
    private String getRealQueueName(String region, String queueName) {
        String serverKey = ProducerFactory.getRegionServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
        return ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName);
    }
}
