/*
 * Keeps per-queue consumer statistics in a shared distributed cache, and only while stat_enable is
 * on. incrementActiveCount adds a message id to a set keyed by cluster and queue and bumps a
 * running total. decrementActiveCount removes that id again, so the set's size is the number of
 * messages currently being consumed. getActiveCount reads that size and getTotalCount reads the
 * total; when disabled every method does nothing or returns 0.
 */
package kd.bos.mq.stat;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;

/**
 * 消费者统计 消费者消费轨迹
 * 
 */
public class ConsumerStats {

	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("grayUpgrade", new DistributeCacheHAPolicy(true, false));

	private static boolean stat_enable = AppGroup.isGrayUpgrade();
	private static int expirationTime = 180;
	private final static String clusterName = Instance.getClusterName();
	private final static String totalCountName = "totalCount_";
	private final static String INACTIVENAME = "inactive_";

	static {
		try {
			// The observers reassign the static fields whenever the configuration changes; any
			// exception while registering them is swallowed, leaving the initial values in force.
			ConfigurationUtil.observeBoolean("mq.consumer.stat.enable", false, b -> stat_enable = b);
			ConfigurationUtil.observeInteger("mq.queue.stat.expiration.time", 180, v -> expirationTime = v);
		} catch (Exception e) {
		}
	}

	public static void incrementActiveCount(String queueName, String messageId) {
		if (stat_enable) {
			// The expiration is passed on every add, so the set's lifetime follows the latest
			// configured value.
			cache.addToSet(getRealKey(queueName), new String[] { messageId }, expirationTime);
			cache.inc(getTotalCoutKey(queueName));
		}
	}

	public static void decrementActiveCount(String queueName, String messageId) {
		if (stat_enable)
			cache.removeSetValues(getRealKey(queueName), new String[] { messageId });
	}

	public static long getActiveCount(String queueName) {
		if (stat_enable)
			return cache.getSetLength(getRealKey(queueName));
		return 0;
	}

	public static long getTotalCount(String queueName) {
		if (stat_enable) {
			try {
				// The counter comes back as a string; a missing key makes parseLong throw, which
				// is reported as 0.
				return Long.parseLong((String) cache.get(getTotalCoutKey(queueName)));
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	private static String getRealKey(String queueName) {
		// For cluster "c1" and queue "q" this gives "inactive_c1-q", and the total key becomes
		// "totalCount_inactive_c1-q".
		return INACTIVENAME + clusterName + "-" + queueName;
	}

	private static String getTotalCoutKey(String queueName) {
		return totalCountName + getRealKey(queueName);
	}

}
