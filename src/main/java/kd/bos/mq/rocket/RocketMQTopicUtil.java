/*
 * Creates and deletes RocketMQ topics and subscription groups on the master brokers of a cluster,
 * using admin clients that are started once and cached. Each public method first calls getAdminExt
 * for a client keyed by cluster name and name-server host. It then calls getMasterAddrSet, which
 * looks up the cluster's master broker addresses once and keeps them per cluster name. The two
 * create methods check a broker's current state before writing, and write only while holding a
 * distributed lock named after the cluster and the topic or group. Any failure is logged and
 * rethrown as a KDException with the rocketmqException code, carrying the name-server host.
 */
package kd.bos.mq.rocket;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;
import kd.bos.util.CollectionUtils;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.protocol.body.SubscriptionGroupWrapper;
import org.apache.rocketmq.common.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.apache.rocketmq.tools.admin.MQAdminExt;
import org.apache.rocketmq.tools.command.CommandUtil;

public class RocketMQTopicUtil {

	private static final Log LOGGER = LogFactory.getLog(RocketMQTopicUtil.class);

	/**
	 * Admin clients keyed by "cluster_host", filled only by getAdminExt; entries are never removed
	 * here.
	 */
	private static final Map<String, DefaultMQAdminExt> NAMESRV_ADMINEXT_MAP = new ConcurrentHashMap<>(2);

	/**
	 * Master broker addresses per cluster name, written once per name by getMasterAddrSet and
	 * never refreshed or removed in this class.
	 */
	private static final Map<String, Set<String>> CLUSTERNAME_MASTERADDR_MAP = new ConcurrentHashMap<>(2);

	//保存当前管理的实例的订阅组信息,后续重复创建的时候，可以减少交互
	private static final Map<String, ConcurrentMap<String, SubscriptionGroupConfig>> BROKERIP_SUBSCRIPTIONGROUP_MAP  = new ConcurrentHashMap<>(2);

	/**
	 * Serialises creation of admin clients in getAdminExt so that one key never gets two started
	 * clients.
	 */
	private static final Object LOCKER = new Object();

	/**
	 * Asks each master broker for the topic's config and creates the topic only on brokers that
	 * return null. Brokers that already have the topic are left unchanged, so queueNums is not
	 * applied to them.
	 */
	public static boolean createTopic(RocketInfo rocketInfo, String topic, int queueNums, RPCHook rpcHook) {
		try {
			DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
			Set<String> masterSet = getMasterAddrSet(mqAdminExt,rocketInfo.getClustername());
			for (String address : masterSet) {
				TopicConfig topicConfig = mqAdminExt.examineTopicConfig(address, topic);
				if (topicConfig == null) {
					// The lock name joins cluster and topic, e.g. cluster "c1" and topic "t1" give
					// "c1_t1", so concurrent creators of the same topic contend on one lock.
					DLock dLock = DLock.create(rocketInfo.getClustername() + "_" + topic);
					try {
						// If another holder has the lock, this broker is skipped in this call
						// without waiting, and the method still returns true.
						if (!dLock.tryLock()) {
							continue;
						}
						topicConfig = new TopicConfig(topic);
						// Read and write queue counts are both set to queueNums.
						topicConfig.setReadQueueNums(queueNums);
						topicConfig.setWriteQueueNums(queueNums);
						mqAdminExt.createAndUpdateTopicConfig(address, topicConfig);
					} finally {
						dLock.unlock();
					}

				}
			}
			// True means only that no exception occurred, not that every broker got a new topic.
			return true;
		} catch (Exception e) {
			LOGGER.error("error when RocketMQTopicUtil createTopic:", e);
			throw new KDException(e, BosErrorCode.rocketmqException, "error when RocketMQTopicUtil createTopic,namesrvAddr:" + rocketInfo.getHost() + ",topic:" + topic);
		}
	}

	public static boolean deleteTopic(RocketInfo rocketInfo, String topic, RPCHook rpcHook) {
		try {
			DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
			// Removes the topic from every name server in the admin client's own address list,
			// then removes it from the master brokers.
			mqAdminExt.deleteTopicInNameServer(new HashSet<>(mqAdminExt.getNameServerAddressList()), topic, rocketInfo.getClustername());
			Set<String> brokerAddressSet = getMasterAddrSet(mqAdminExt,rocketInfo.getClustername());
			mqAdminExt.deleteTopicInBroker(brokerAddressSet, topic);
			return true;
		} catch (Exception e) {
			LOGGER.error("error when RocketMQTopicUtil deleteTopic:", e);
			throw new KDException(e, BosErrorCode.rocketmqException, "error when RocketMQTopicUtil deleteTopic,namesrvAddr:" + rocketInfo.getHost() + ",topic:" + topic);
		}
	}

	/**
	 * Creates the group on each master broker whose cached subscription table lacks it, under a
	 * per-group distributed lock. As with createTopic, a broker whose lock is held elsewhere is
	 * skipped and true is still returned.
	 */
	public static boolean createSubscriptionGroup(RocketInfo rocketInfo, String groupName, RPCHook rpcHook) {
		try {
			DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
			Set<String> masterSet = getMasterAddrSet(mqAdminExt,rocketInfo.getClustername());
			for (String address : masterSet) {
				// The subscription group table of each broker is fetched once and then only read
				// from the cache; groups created afterwards, here or elsewhere, are not added to
				// it, and groups deleted through deleteSubscriptionGroup are taken out of it.
				ConcurrentMap<String, SubscriptionGroupConfig> subscriptionGroupConfigMap = BROKERIP_SUBSCRIPTIONGROUP_MAP.get(address);
				if(subscriptionGroupConfigMap == null){
					// The first call for a broker fetches its whole user subscription table with a
					// 5000 ms timeout and caches the returned map.
					SubscriptionGroupWrapper allSubscriptionGroup = mqAdminExt.getUserSubscriptionGroup(address, 5000L);
					BROKERIP_SUBSCRIPTIONGROUP_MAP.put(address, allSubscriptionGroup.getSubscriptionGroupTable());
					subscriptionGroupConfigMap = allSubscriptionGroup.getSubscriptionGroupTable();
				}
				if(subscriptionGroupConfigMap.containsKey(groupName)){
					continue;
				}
				// Lock name is "cluster_group", e.g. "c1_g1".
				DLock dLock = DLock.create(rocketInfo.getClustername() + "_" + groupName);
				try {
					if (!dLock.tryLock()) {
						continue;
					}
					// The new config carries only the group name; every other setting keeps the
					// SubscriptionGroupConfig default.
					SubscriptionGroupConfig subscriptionGroupConfig = new SubscriptionGroupConfig();
					subscriptionGroupConfig.setGroupName(groupName);
					mqAdminExt.createAndUpdateSubscriptionGroupConfig(address, subscriptionGroupConfig);
				} finally {
					dLock.unlock();
				}

			}
			return true;
		} catch (Exception e) {
			LOGGER.error("error when RocketMQTopicUtil createSubscriptionGroup:", e);
			throw new KDException(e, BosErrorCode.rocketmqException, "error when RocketMQTopicUtil createSubscriptionGroup,namesrvAddr:" + rocketInfo.getHost() + ",groupName:" + groupName);
		}
	}

	/**
	 * Deletes the group on each master broker and also drops it from that broker's cached table,
	 * if one was fetched.
	 */
	public static boolean deleteSubscriptionGroup(RocketInfo rocketInfo, String groupName, RPCHook rpcHook) {
		try {
			DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
			Set<String> masterSet = getMasterAddrSet(mqAdminExt,rocketInfo.getClustername());
			for (String masterIp : masterSet) {
				mqAdminExt.deleteSubscriptionGroup(masterIp, groupName, true);
				// The cached table no longer lists the group, so creating it again reaches the broker.
				ConcurrentMap<String, SubscriptionGroupConfig> subscriptionGroupConfigMap = BROKERIP_SUBSCRIPTIONGROUP_MAP.get(masterIp);
				if (subscriptionGroupConfigMap != null) {
					subscriptionGroupConfigMap.remove(groupName);
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("error when RocketMQTopicUtil deleteSubscriptionGroup:", e);
			throw new KDException(e, BosErrorCode.rocketmqException, "error when RocketMQTopicUtil deleteSubscriptionGroup,namesrvAddr:" + rocketInfo.getHost() + ",groupName:" + groupName);
		}
	}

	/**
	 * The cache key is the cluster name alone, so two name-server hosts serving the same cluster
	 * name share whichever master set was fetched first.
	 */
	private static Set<String> getMasterAddrSet(MQAdminExt mqAdminExt, String clusterName) throws Exception {
		if (CLUSTERNAME_MASTERADDR_MAP.containsKey(clusterName)) {
			return CLUSTERNAME_MASTERADDR_MAP.get(clusterName);
		}
		Set<String> masterSet = CommandUtil.fetchMasterAddrByClusterName(mqAdminExt, clusterName);
		// A null or empty result is an error and is not cached, so the next call asks again.
		if (CollectionUtils.isEmpty(masterSet)) {
			LOGGER.error("error when RocketMQTopicUtil fetchMasterAddrByClusterName,clusterName:" + clusterName);
			throw new KDException(BosErrorCode.rocketmqException, "error when RocketMQTopicUtil fetchMasterAddrByClusterName,namesrvAddr:" + mqAdminExt.getNameServerAddressList() + ",clusterName:" + clusterName);
		}
		// If two threads fetch at once, the first stored set is kept, while each thread returns
		// the set it fetched itself.
		CLUSTERNAME_MASTERADDR_MAP.putIfAbsent(clusterName, masterSet);
		return masterSet;
	}

	//按集群名和名称服务地址缓存管理实例
	public static DefaultMQAdminExt getAdminExt(RocketInfo rocketInfo, RPCHook rpcHook) throws MQClientException {
		// Cluster "c1" on host "h1" gives the key "c1_h1".
		String key = rocketInfo.getClustername() + "_" + rocketInfo.getHost();
		DefaultMQAdminExt mqAdminExt = NAMESRV_ADMINEXT_MAP.get(key);
		if (mqAdminExt == null) {
			synchronized (LOCKER) {
				// The second lookup inside the lock stops a thread that waited for the lock from
				// starting a second client for a key that another thread has just filled.
				mqAdminExt = NAMESRV_ADMINEXT_MAP.get(key);
				if (mqAdminExt == null) {
					// rpcHook is used only when the client is created; later calls with the same
					// key get the cached client whatever hook they pass. Admin calls time out
					// after 5000 ms.
					mqAdminExt = new DefaultMQAdminExt(rpcHook, 5000L);
					mqAdminExt.setNamesrvAddr(rocketInfo.getHost());
					mqAdminExt.setInstanceName(RocketmqFactory.getInstanceName("demo"));
					// The client is stored only after start() returns, so cached clients are
					// always started; if start throws, nothing is cached and the next call tries
					// again.
					mqAdminExt.start();
					NAMESRV_ADMINEXT_MAP.put(key, mqAdminExt);
				}
			}
		}
		return mqAdminExt;
	}
}
