/*
 * Redirects messages during a gray upgrade: queues whose app is not deployed on this gray node are
 * recorded, and their publish names are swapped for the queue of the app's graying group.
 * setAcrossNodeConsume records queues at startup, and getAcrossNodePublishQueueNameGray maps names
 * at publish time. Once no group is graying, the redirect continues only while a per-app flag in
 * the distributed cache exists. That flag is set and cleared by setNeedWaitPublishForAccrossNode
 * and setFreeWaitPublishForAccrossNode. Cache keys are prefixed with the cluster name, and entries
 * expire after waitSeconds.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.mq.config.QueueDef;
import kd.bos.util.AppUtils;

/**
 * 消息灰度升级支持：灰度节点上记录本节点未部署应用的跨节点消费队列，<br/>
 * 灰度升级期间把发往这些队列的消息转到对应灰度分组的队列，<br/>
 * 灰度结束后，在分布式缓存标记存在期间（默认3600秒）继续转发，标记移除后恢复使用原队列。<br/>
 */
public class ConsumerSupport {
	
	/**
	 * Caches the deploy decision per app id, so the instance settings are read once for each app
	 * id.
	 */
	private static Map<String, Boolean> isNeddDeployMap = new ConcurrentHashMap<>(2);
	
	private static Map<String, QueueDef> acrossNodeConsumeQueues = new ConcurrentHashMap<>(2);
	private static Map<String, String> acrossNodeQueueRegion = new ConcurrentHashMap<>(2);
	
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mq", new DistributeCacheHAPolicy(true, false));
	private static final String PUBLISHFORACCROSSNODE_KEY = Instance.getClusterName()+"_NeedPublishForAccrossNode";
	private static final String OLDSTANDRANDCONSUMERISFINSH_KEY = Instance.getClusterName()+"_OldStandrandConsumerIsFinsh_";
	/**
	 * Maps an app id to the last gray group it was redirected to. This lets the redirect continue
	 * after the group stops graying.
	 */
	private static Map<String, String> existAcrossDestnationMap = new ConcurrentHashMap<>(1);
	private static int waitSeconds = Integer.getInteger("mq.gray.across.publish.waitToChangeToNormalQueue", 3600);
	/**
	 * A null app id counts as deployed. The app id may list several ids separated by commas, and
	 * any one that matches a deployed app counts. Filtering applies only when apps are split or
	 * deployed alone; otherwise every app counts as deployed.
	 */
	public static boolean isNeedDeploy(String appid) {
		if(appid == null) return true;
		return isNeddDeployMap.computeIfAbsent(appid, k->{
			String[] deployAppIds = Instance.getAppIds();
			boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(deployAppIds);
			if(Instance.isAppSplit() || isCurrentDeployAlone) {
				if(deployAppIds == null) return false;
				String[] configAppIds = appid.split(",");
				for (String dappid : deployAppIds) {
					for (String configAppId : configAppIds) {
						if(configAppId.equals(dappid)) return true;
					}
				}
				return false;
			}else {
				return true;
			}
		});
		
	}
	/**
	 * Read once when the class loads, so a change in gray status later does not affect recording.
	 */
	private static boolean isStartAsGrayNode = AppGroup.isCurrentGrayNode();
	public static void setAcrossNodeConsume(String region, String queueName, QueueDef def) {
		String appid = def.getAppid();
		if(isStartAsGrayNode && !isNeedDeploy(appid)) {
			acrossNodeConsumeQueues.put(queueName, def);
			acrossNodeQueueRegion.put(queueName, region);
		}
	}
	
	public static String getAcrossNodePublishQueueNameGray(String queueName) {
		if(!AppGroup.isGrayUpgrade()) return queueName;
		
		QueueDef def = acrossNodeConsumeQueues.get(queueName);
		if(def == null) return queueName;
		String appid = def.getAppid();
		if(appid == null) return queueName;
		final Set<String> groups = AppGroup.getGrayingAppGroup(appid);
		// Redirection happens only when exactly one group is graying the app. With several groups
		// the original name is returned.
		if(groups.size() == 1) {
			String group = groups.iterator().next();
			existAcrossDestnationMap.put(appid, group);
			String qdefName = QueueManager.getGroupQueueName(def.getName(), group);
			String grayName = QueueManager.getStandardQueueName(acrossNodeQueueRegion.get(queueName), qdefName);
			return grayName;
		}else if(groups.size() == 0 && existAcrossDestnationMap.containsKey(appid)) {
			//缓存存在，代表normal组未消费，还要持续推送，但是这里不删除，以消费者发布完成为准
			if(needWaitPublishNormalForAccrossNode(appid)) {
				String group = existAcrossDestnationMap.get(appid);
				// Another publisher may have removed the entry since the check; then the normal
				// queue is used.
				if(group == null) return queueName;
				String qdefName = QueueManager.getGroupQueueName(def.getName(), group);
				String grayName = QueueManager.getStandardQueueName(acrossNodeQueueRegion.get(queueName), qdefName);
				return grayName;
			}else {
				// The cache flag has expired or been removed, so the remembered group is dropped
				// and the original queue is used.
				existAcrossDestnationMap.remove(appid);
			}
		}
		
		return queueName;
	}
	public static void setNeedWaitPublishForAccrossNode(String appId) {
		// The flag expires after waitSeconds, which defaults to 3600 and comes from a system
		// property, even if it is never cleared.
		cache.put(PUBLISHFORACCROSSNODE_KEY, appId, appId, waitSeconds);
	}
	public static void setFreeWaitPublishForAccrossNode(String appId) {
		cache.remove(PUBLISHFORACCROSSNODE_KEY,appId);
		// After removing the flag, the thread sleeps 10 seconds.
		LockSupport.parkNanos(10 * 1000000000l);
	}
	private static boolean needWaitPublishNormalForAccrossNode(String appId) {
		String val = cache.get(PUBLISHFORACCROSSNODE_KEY,appId);
		return val != null && val.length() > 0;
	}
	
	public static void setOldStandrandConsumerFinished(String appId,String group){
		// The field is the app id and group concatenated, e.g. "app1" + "g2" gives "app1g2".
		cache.put(OLDSTANDRANDCONSUMERISFINSH_KEY,appId+group,group,waitSeconds);
	}
	public static boolean isOldStandrandConsumerFinished(String appId,String group) {
		String val = cache.get(OLDSTANDRANDCONSUMERISFINSH_KEY,appId+group);
		return val != null && val.length() > 0;
	}
}
